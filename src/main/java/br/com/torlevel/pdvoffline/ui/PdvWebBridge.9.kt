package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.BranchStockInfo
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.sync.OpenQuotationRow
import br.com.torlevel.pdvoffline.sync.QuotationItemRow
import kotlinx.serialization.json.JsonBuilder
import java.math.BigDecimal
import java.math.RoundingMode

class PdvWebBridge {
    companion object

    /**
     * JvmOverloads makes Java-visible overloads for the trailing defaulted parameters, which are
     * empty strings when left out.
     */
    @JvmOverloads
    fun registerCashMovement(
        movementType: String,
        amount: String,
        note: String = "",
        authorizerId: String = "",
        credential: String = "",
    ): String = registerCashMovementDefault(this, movementType, amount, note, authorizerId, credential, null)

    @JvmOverloads
    fun closeCashDrawer(
        countedAmount: String,
        countedPix: String = "",
    ): String = closeCashDrawerDefault(this, countedAmount, countedPix, null)

    private fun quotationPrinterItem(it: ReceiptPrinter.QuotationPrintData): String =
        ReceiptPrinter.printQuotationReceipt(it)

    private fun payloadJsonConfig(json: JsonBuilder) {
        // Keys this side does not know are skipped instead of causing decoding to fail.
        json.ignoreUnknownKeys = true
    }

    private fun checkoutWarehouseJson(w: NamedOption): String =
        "{\"id\":\"" + escJson(w.id) + "\",\"label\":\"" + escJson(w.label) + "\"}"

    private fun checkoutRepresentadaJson(r: RepresentadaConfigOption): String =
        "{\"id\":\"" + escJson(r.id) + "\",\"label\":\"" + escJson(r.displayLabel()) +
            "\",\"nome\":\"" + escJson(r.nome) + "\",\"fantasia\":\"" +
            escJson(r.nomeFantasia) + "\",\"companyFallback\":" + r.isCompanyFallback + "}"

    private fun checkoutRepresentanteJson(r: RepresentanteOption): String =
        "{\"id\":\"" + escJson(r.id) + "\",\"label\":\"" + escJson(r.label) +
            "\",\"representadaId\":\"" + escJson(r.representadaId) + "\"}"

    private fun checkoutSellerJson(s: NamedOption): String =
        "{\"id\":\"" + escJson(s.id) + "\",\"label\":\"" + escJson(s.label) + "\"}"

    private fun searchProductJson(row: CatalogProductRow): String = encodeProduct(row)

    private fun categoryJson(it: String): String = "\"" + escJson(it) + "\""

    private fun searchCustomerJson(opt: NamedOption): String = encodeCustomer(opt)

    // A chip is available when one of the configured payment keys maps to it.
    private fun paymentChipJson(
        availableKeys: List<String>,
        choices: List<Pair<String, String>>,
        chip: PaymentChipUiLogic.ChipSpec,
    ): String {
        // mappedKey is null when no configured payment key maps to this chip; the chip is then
        // sent with an empty methodKey and available false.
        val mappedKey = PaymentChipUiLogic.findKeyForChip(chip.chipKey, availableKeys)
        val label =
            if (mappedKey != null) {
                // The label lookup ignores case here, while paymentMethodJson and
                // extraPaymentMethodJson match keys exactly.
                choices.firstOrNull { it.first.equals(mappedKey, ignoreCase = true) }?.second ?: chip.label
            } else {
                chip.label
            }
        return "{\"chipKey\":\"" + escJson(chip.chipKey) + "\",\"methodKey\":\"" + escJson(mappedKey ?: "") +
            "\",\"label\":\"" + escJson(label) + "\",\"available\":" + (mappedKey != null) + "}"
    }

    private fun paymentMethodJson(
        choices: List<Pair<String, String>>,
        key: String,
    ): String {
        // When the key has no entry in choices, the raw key is used as the label.
        val label = choices.firstOrNull { it.first == key }?.second ?: key
        return "{\"key\":\"" + escJson(key) + "\",\"label\":\"" + escJson(label) + "\"}"
    }

    private fun paymentLabelEntryJson(pair: Pair<String, String>): CharSequence {
        val (k, v) = pair
        return "\"" + escJson(k) + "\":\"" + escJson(v) + "\""
    }

    private fun extraPaymentMethodJson(
        choices: List<Pair<String, String>>,
        key: String,
    ): String {
        val label = choices.firstOrNull { it.first == key }?.second ?: key
        return "{\"key\":\"" + escJson(key) + "\",\"label\":\"" + escJson(label) + "\"}"
    }

    private fun cashierAuthorizerJson(a: CashierAuthorizerSnapshot): String =
        "{\"id\":\"" + escJson(a.id) + "\",\"name\":\"" + escJson(a.name) +
            "\",\"hasPin\":" + a.hasPin + "}"

    private fun openQuotationJson(q: OpenQuotationRow): String =
        "{\"id\":" + q.id + ",\"number\":\"" + escJson(q.number) + "\",\"customerId\":" +
            q.customerId + ",\"customerName\":\"" + escJson(q.customerName) + "\",\"sellerId\":" +
            q.sellerId + ",\"sellerName\":\"" + escJson(q.sellerName) + "\",\"warehouseId\":" +
            q.warehouseId + ",\"issueDate\":\"" + escJson(q.issueDate) + "\",\"status\":\"" +
            escJson(q.status) + "\"}"

    private fun quotationItemJson(it: QuotationItemRow): String =
        "{\"productId\":" + it.productId + ",\"description\":\"" + escJson(it.description) +
            "\",\"quantity\":\"" + escJson(it.quantity) + "\",\"unitPrice\":\"" +
            escJson(it.unitPrice) + "\"}"

    private fun moneyEntryJson(entry: Map.Entry<String, String>): CharSequence {
        val (k, v) = entry
        return "\"" + escJson(k) + "\":\"" + escJson(v) + "\""
    }

    private fun branchStockJson(b: BranchStockInfo): String =
        "{\"warehouseId\":\"" + b.warehouseId + "\",\"name\":\"" + escJson(b.displayName()) +
            "\",\"qty\":" + b.quantity + "}"

    /**
     * The fields are volatile so that updates to state, message and startedAt made on one thread
     * are seen when the job is read from another.
     */
    private class QuotationPrintJob(
        val data: ReceiptPrinter.QuotationPrintData,
        @Volatile var state: String = "pending",
        @Volatile var message: String = "",
        @Volatile var startedAt: Long = System.currentTimeMillis(),
    )

    /**
     * byMethod is a LinkedHashMap, so methods keep the order they were entered in.
     */
    private data class CloseCountedInputs(
        val byMethod: LinkedHashMap<String, BigDecimal>,
        val notes: String = "",
    ) {
        /**
         * A missing method reads as zero at scale 2, so it formats as 0.00 alongside counted
         * values.
         */
        val cash: BigDecimal get() = byMethod["cash"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        val pix: BigDecimal get() = byMethod["pix"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        /**
         * When credit_card plus debit_card is positive, that sum is the card total and any legacy
         * "card" entry is ignored; otherwise the legacy value is used. Example: credit 10.00 and
         * debit 5.50 give 15.50 even if card holds 20.00.
         */
        val card: BigDecimal get() {
            val credit = byMethod["credit_card"] ?: BigDecimal.ZERO
            val debit = byMethod["debit_card"] ?: BigDecimal.ZERO
            val legacy = byMethod["card"] ?: BigDecimal.ZERO
            val sum = credit + debit
            return if (sum.signum() > 0) sum.setScale(2, RoundingMode.HALF_UP) else legacy.setScale(2, RoundingMode.HALF_UP)
        }
    }
}
