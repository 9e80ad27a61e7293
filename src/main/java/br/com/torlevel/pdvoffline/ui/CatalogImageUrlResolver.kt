package br.com.torlevel.pdvoffline.ui

/** Monta URL absoluta para o PDV a partir da base do ERP. */
object CatalogImageUrlResolver {
    fun resolve(raw: String, erpBaseUrl: String): String {
        val u = raw.trim()
        if (u.isEmpty()) return ""
        val low = u.lowercase()
        if (low.startsWith("http://") || low.startsWith("https://")) return u
        // Protocol-relative URLs are forced to https.
        if (u.startsWith("//")) return "https:$u"
        val base = erpBaseUrl.trimEnd('/').trim()
        // Without a base, the relative path is returned unchanged.
        if (base.isEmpty()) return u
        // Slashes are trimmed on both sides so exactly one joins base and path.
        val path = u.trimStart('/')
        return "$base/$path"
    }
}
