package br.com.torlevel.pdvoffline.storage

/**
 * Linha pronta para UI: chave estável do snapshot + textos humanos.
 */
data class BranchStockInfo(
    /** Identidade única da linha. */
    val warehouseId: Int,
    val establishmentName: String,
    val warehouseName: String,
    val quantity: Double
) {
    fun displayName(): String = when {
        // Both names are joined only when both are present and differ ignoring case, so "Loja" and
        // "loja" show "Loja".
        establishmentName.isNotBlank() && warehouseName.isNotBlank() &&
            !establishmentName.equals(warehouseName, ignoreCase = true) ->
            "$establishmentName · $warehouseName"
        establishmentName.isNotBlank() -> establishmentName
        else -> warehouseName
    }
}
