/*
 * Defines the two supported receipt paper widths, each bundling column counts, logo width in dots,
 * QR module size and starting font size. toString gives the label shown to users.
 */
package br.com.torlevel.pdvoffline.hardware

/**
 * Perfil de bobina e colunas. Valores de colunas e fonte ficam padronizados aqui.
 */
enum class ReceiptPaperProfile(
    val widthMm: Int,
    val commercialColumns: Int,
    val nfceColumns: Int,
    val logoMaxWidthDots: Int,
    val qrModuleSize: Int,
    val fallbackFontPoints: Int,
    private val display: String
) {
    MM_80(
        widthMm = 80,
        commercialColumns = 42,
        nfceColumns = 48,
        logoMaxWidthDots = 576,
        qrModuleSize = 6,
        fallbackFontPoints = 9,
        display = "Bobina 80 mm"
    ),
    MM_58(
        widthMm = 58,
        commercialColumns = 32,
        nfceColumns = 32,
        logoMaxWidthDots = 384,
        qrModuleSize = 4,
        fallbackFontPoints = 8,
        display = "Bobina 58 mm"
    );

    override fun toString(): String = display

    companion object {
        /**
         * Only the trimmed text "58" selects MM_58; null, blank or any other stored value, such as
         * "80", falls back to MM_80.
         */
        fun fromStoredValue(value: String?): ReceiptPaperProfile = when (value?.trim()) {
            "58" -> MM_58
            else -> MM_80
        }
    }
}
