package br.com.torlevel.pdvoffline.ui

import java.text.Normalizer

internal object CustomerSearchUiLogic {

    const val MIN_QUERY_LENGTH = 3

    /**
     * Lowercases, then NFD splits accented letters so the mark-stripping regex leaves the base
     * letter; for example "José " becomes "jose".
     */
    fun normalizeCustomerSearch(raw: String): String =
        Normalizer.normalize(raw.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").trim()

    /** Filtro offline (JavaFX): exige pelo menos [MIN_QUERY_LENGTH] caracteres normalizados. */
    fun customerOptionMatches(option: NamedOption, query: String): Boolean {
        val normalizedQuery = normalizeCustomerSearch(query)
        if (normalizedQuery.length < MIN_QUERY_LENGTH) return false

        // Label and searchText are joined with a space, so a query can match across the end of one
        // and the start of the other.
        val haystack = normalizeCustomerSearch("${option.label} ${option.searchText}")
        if (haystack.contains(normalizedQuery)) return true

        // Digits come from the raw query, so "123.456" yields "123456" and can match a document
        // stored with other punctuation in searchText.
        val queryDigits = query.filter { it.isDigit() }
        if (queryDigits.length >= 3) {
            val docDigits = option.searchText.filter { it.isDigit() }
            if (docDigits.contains(queryDigits)) return true
        }
        return false
    }

    /**
     * Aplica filtro local barato apenas durante digitacao real.
     * Nao dispara ao restaurar cliente salvo ou limpar cliente selecionado.
     */
    fun shouldApplyLocalFilter(typedRaw: String, committedLabel: String): Boolean {
        val typed = typedRaw.trim()
        val committed = committedLabel.trim()
        // Trimmed length under the minimum already covers empty text, so the isEmpty check below
        // never changes the result.
        if (typed.length < MIN_QUERY_LENGTH) return false
        if (typed.isEmpty()) return false
        // Texto combina com o cliente ja escolhido: nao e consulta de busca
        if (typed.equals(committed, ignoreCase = true)) return false
        return true
    }

    fun shouldShowSuggestions(typedRaw: String): Boolean =
        typedRaw.trim().length >= MIN_QUERY_LENGTH

    /**
     * Durante digitacao real, o editor nao deve ressincronizar com o cliente restaurado
     * nem limpar enquanto o usuario ainda esta construindo a busca.
     */
    fun preserveEditorTextWhileTyping(typedRaw: String, committedLabel: String): Boolean {
        val typed = typedRaw.trim()
        val committed = committedLabel.trim()
        // Unlike the filter check, this has no minimum length, so even one typed character keeps
        // the editor text.
        if (typed.isEmpty()) return false
        if (typed.equals(committed, ignoreCase = true)) return false
        return true
    }
}
