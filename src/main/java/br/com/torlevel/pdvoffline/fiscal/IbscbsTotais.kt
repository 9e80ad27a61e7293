/*
 * Reads IBS/CBS totals out of an XML string using regexes, and converts them to and from a
 * pipe-separated string. fromXml isolates the block first, then follows nested tag paths inside
 * it.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.util.Locale

/**
 * Totais IBS/CBS extraídos do bloco <IBSCBSTot> do XML.
 * Zero quando o campo não vem.
 */
data class IbscbsTotais(
    val ibsUf: Double,
    val ibsMun: Double,
    val cbs: Double
) {
    /**
     * Representação compacta "ibsUf|ibsMun|cbs", com duas casas decimais.
     */
    fun toCompact(): String = listOf(ibsUf, ibsMun, cbs)
        .joinToString("|") { String.format(Locale.US, "%.2f", it) }

    companion object {
        /**
         * Descends one tag per path name, keeping only the first match's inner text each time; a
         * missing level or an unparsable number gives 0.0.
         */
        private fun tag(block: String, path: List<String>): Double {
            var cur = block
            for (name in path) {
                // An optional namespace prefix is accepted, and the lazy match stops at the
                // nearest closing tag.
                val m = Regex("<(?:\\w+:)?${name}\\b[^>]*>(.*?)</(?:\\w+:)?${name}>", RegexOption.DOT_MATCHES_ALL)
                    .find(cur) ?: return 0.0
                cur = m.groupValues[1]
            }
            return cur.trim().toDoubleOrNull() ?: 0.0
        }

        fun fromXml(xml: String?): IbscbsTotais? {
            if (xml.isNullOrBlank()) return null
            val block = Regex("<(?:\\w+:)?IBSCBSTot\\b[^>]*>(.*?)</(?:\\w+:)?IBSCBSTot>", RegexOption.DOT_MATCHES_ALL)
                .find(xml)?.groupValues?.get(1) ?: return null
            // Amounts under gMono are added to the state IBS total and to the CBS total.
            val ibsUf = tag(block, listOf("gIBSUF", "vIBSUF")) + tag(block, listOf("gMono", "vIBSMono"))
            val ibsMun = tag(block, listOf("gIBSMun", "vIBSMun"))
            val cbs = tag(block, listOf("gCBS", "vCBS")) + tag(block, listOf("gMono", "vCBSMono"))
            return IbscbsTotais(ibsUf, ibsMun, cbs)
        }

        fun fromCompact(raw: String?): IbscbsTotais? {
            if (raw.isNullOrBlank()) return null
            val parts = raw.trim().split("|")
            if (parts.size != 3) return null
            // The return exits fromCompact itself, so one bad part makes the whole result null,
            // e.g. "1|x|3".
            val vals = parts.map { it.trim().toDoubleOrNull() ?: return null }
            return IbscbsTotais(vals[0], vals[1], vals[2])
        }
    }
}
