/*
 * Holds one sync event's import outcome, and as a data class it is compared and copied by value.
 */
package br.com.torlevel.pdvoffline.sync

data class SyncImportState(
    val eventId: String,
    val eventType: String = "",
    val importStatus: String,
    val importError: String,
    val importedPosId: Int = 0,
    val importedQuotationId: Int = 0,
    val nfceFiscalId: Int = 0,
    val nfceStatus: String = "",
    val nfceError: String = "",
    val nfceChaveAcesso: String = "",
    val nfceNumero: String = "",
    val nfceSerie: String = "",
    val nfceProtocolo: String = "",
    val nfceQrcodeUrl: String = "",
    val nfceDanfcePdfUrl: String = "",
    val mappedRemoteId: Int = 0,
    val importedProductId: Int = 0,
    val importedCategoryId: Int = 0,
    val importedUnitId: Int = 0,
    val importedTaxId: Int = 0
)
