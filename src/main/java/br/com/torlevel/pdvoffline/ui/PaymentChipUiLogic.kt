/*
 * Maps between the five fixed payment chips and the method keys the configuration provides.
 * findKeyForChip goes from a chip to a real key: it tries the chip's aliases ignoring case, then
 * hub:...:<method> patterns. findChipForKey goes back from a key to a chip, and overflowKeys keeps
 * the keys that no chip claims. The credit and debit checks accept the same aliases and hub
 * suffixes without a chip lookup.
 */
package br.com.torlevel.pdvoffline.ui

/**
 * Mapeamento entre chaves de método de pagamento e chips de forma de pagamento na UI.
 */
object PaymentChipUiLogic {

    data class ChipSpec(val chipKey: String, val label: String)

    val defaultChips: List<ChipSpec> = listOf(
        ChipSpec("pix", "PIX"),
        ChipSpec("cash", "Dinheiro"),
        ChipSpec("credit_card", "Cartão de crédito"),
        ChipSpec("debit_card", "Cartão de débito"),
        ChipSpec("boleto", "Boleto")
    )

    /** Nomes canônicos e pt-BR aceitos para cada chip. */
    private val chipAliases: Map<String, List<String>> = mapOf(
        "pix" to listOf("pix"),
        "cash" to listOf("cash", "dinheiro", "money"),
        "credit_card" to listOf("credit_card", "credito", "crédito", "credit"),
        "debit_card" to listOf("debit_card", "debito", "débito", "debit"),
        "boleto" to listOf("boleto", "boleto_bancario", "boleto-bancario")
    )

    /**
     * Returns the caller's key in its original spelling, and alias order sets priority. Example:
     * chip "cash" with keys ["PIX", " Dinheiro"] builds {"pix"→"PIX", "dinheiro"→" Dinheiro"};
     * "cash" misses and "dinheiro" hits, so " Dinheiro" is returned.
     */
    fun findKeyForChip(chipKey: String, availableKeys: Collection<String>): String? {
        if (availableKeys.isEmpty()) return null
        val aliases = chipAliases[chipKey] ?: listOf(chipKey)
        /**
         * When two keys normalize alike, the last one is kept.
         */
        val byLower = availableKeys.associateBy { it.lowercase().trim() }
        for (a in aliases) {
            byLower[a.lowercase().trim()]?.let { return it }
        }
        // Chaves no formato hub:...:<método> quando nenhum alias casar.
        if (chipKey == "pix") {
            // Hub keys are matched only for pix, credit and debit; cash and boleto return null
            // here when no alias matched.
            availableKeys.firstOrNull { k ->
                val kl = k.lowercase()
                kl.startsWith("hub:") && kl.endsWith(":pix")
            }?.let { return it }
        }
        if (chipKey == "credit_card") {
            availableKeys.firstOrNull { k ->
                val kl = k.lowercase()
                kl.startsWith("hub:") && (kl.endsWith(":credit") || kl.endsWith(":credit_card"))
            }?.let { return it }
        }
        if (chipKey == "debit_card") {
            return availableKeys.firstOrNull { k ->
                val kl = k.lowercase()
                kl.startsWith("hub:") && (kl.endsWith(":debit") || kl.endsWith(":debit_card"))
            }
        }
        return null
    }

    /**
     * Inverse lookup: an exact alias first, in the map's declaration order, then hub suffixes.
     * "HUB:acc:Debit" becomes "hub:acc:debit" and maps to "debit_card"; "hub:acc:boleto" maps to
     * null.
     */
    fun findChipForKey(key: String?): String? {
        val k = key?.trim()?.lowercase().orEmpty()
        if (k.isEmpty()) return null
        for ((chip, aliases) in chipAliases) {
            if (aliases.any { it.equals(k, ignoreCase = true) }) return chip
        }
        if (k.startsWith("hub:")) {
            return when {
                k.endsWith(":pix") -> "pix"
                k.endsWith(":credit") || k.endsWith(":credit_card") -> "credit_card"
                k.endsWith(":debit") || k.endsWith(":debit_card") -> "debit_card"
                else -> null
            }
        }
        return null
    }

    /**
     * Keys with no chip, such as "cashback" or "other", kept in input order for the overflow menu.
     */
    fun overflowKeys(availableKeys: List<String>): List<String> =
        availableKeys.filter { findChipForKey(it) == null }

    /** Reconhece chaves de método que representam crédito. */
    fun isCreditLikeMethodKey(key: String?): Boolean {
        val k = key?.trim()?.lowercase().orEmpty()
        if (k.isEmpty()) return false
        return when (k) {
            "credit", "credit_card", "credito", "crédito" -> true
            else -> k.startsWith("hub:") && (k.endsWith(":credit") || k.endsWith(":credit_card"))
        }
    }

    fun isDebitLikeMethodKey(key: String?): Boolean {
        val k = key?.trim()?.lowercase().orEmpty()
        if (k.isEmpty()) return false
        return when (k) {
            "debit", "debit_card", "debito", "débito" -> true
            else -> k.startsWith("hub:") && (k.endsWith(":debit") || k.endsWith(":debit_card"))
        }
    }
}
