package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.CheckoutDocumentAdjust
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.sync.QuotationDetailResult
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.math.BigDecimal
import java.math.RoundingMode

@Suppress("TooManyFunctions", "LargeClass")
class PdvWebBridge(private val localStore: LocalStore, private val posService: PosOfflineService) {
    private val log = LoggerFactory.getLogger(PdvWebBridge::class.java)
    private val payloadJson = Json { ignoreUnknownKeys = true }

    fun saveQuotation(quoteJson: String): String {
        return try {
            val map = parseSimpleJson(quoteJson)
            val itemsJson = map["items"] ?: "[]"
            // Missing fields fall back to quantity 1 and unit price 0; an empty productId or
            // description is still accepted.
            val items = parseArray(itemsJson).map { m ->
                SaleItem(
                    productId = m["productId"] ?: "",
                    description = m["description"] ?: "",
                    quantity = parseMoney(m["quantity"] ?: "1"),
                    unitPrice = parseMoney(m["unitPrice"] ?: "0"),
                )
            }
            if (items.isEmpty()) return "{\"ok\":false,\"error\":\"Carrinho vazio.\"}"

            // The strings "null" and "0" from the page count as absent, and the default warehouse
            // is tried next. With neither, saving stops, because sync needs a warehouse.
            val warehouseId = map["warehouseId"]
                ?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: resolveDefaultWarehouseId()
                ?: return "{\"ok\":false,\"error\":\"" + escJson(
                    "Cadastre um depósito no ERP para sincronizar o orçamento. Você já pode montar a lista de produtos.",
                ) + "\"}"
            // Example: items of 2 × 10.005 and 1 × 3.10 give 23.11 after HALF_UP rounding to two
            // places.
            val itemsTotal = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.total) }.setScale(2, RoundingMode.HALF_UP)
            // Three spellings of the discount key are tried in order, and a negative input is
            // clamped to zero before conversion.
            val discountInput = parseMoney(map["discountInput"] ?: map["discount_input"] ?: map["discount"] ?: "0").max(BigDecimal.ZERO)
            val discountType = CheckoutDocumentAdjust.normalizeType(map["discountType"] ?: map["discount_type"])
            val discount = CheckoutDocumentAdjust.discountToReais(discountInput, discountType, itemsTotal)
            // A discount equal to or above the item total is rejected. A cart that already totals
            // zero passes this check, so a zero-value quotation can still be saved.
            if (discount >= itemsTotal && itemsTotal > BigDecimal.ZERO) {
                return "{\"ok\":false,\"error\":\"O total do orçamento deve ser maior que zero.\"}"
            }
            val customerId = map["customerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            // Without an explicit seller, the logged-in operator is used.
            val sellerId = map["sellerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: configSnapshot()?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
            val note = map["note"]?.takeIf { it.isNotBlank() && it != "null" }

            val quotation = posService.createQuotation(
                Quotation(
                    customerId = customerId,
                    warehouseId = warehouseId,
                    sellerId = sellerId,
                    items = items,
                    note = note,
                    discount = discount,
                ),
            )
            // The background sync is requested only after the quotation has been created locally,
            // so a failed create never triggers it.
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()

            // Only "true", "1" or "sim", in any case and with surrounding spaces trimmed, turn
            // printing on.
            val shouldPrint = map["print"]?.trim()?.lowercase() in setOf("true", "1", "sim")
            // A print failure is logged and yields an empty printJobId, while the response stays
            // ok:true because the quotation is already saved.
            val printJobId = if (shouldPrint) {
                try {
                    val cfg = configSnapshot()
                    // Local quotations are numbered "L-" plus the start of their id.
                    val panelNum = "L-" + quotation.id.take(8).uppercase()
                    val data = ReceiptPrinter.QuotationPrintData(
                        companyName = cfg?.companyName ?: "",
                        quotationNumber = panelNum,
                        createdAt = quotation.createdAt,
                        customerName = map["customerName"]?.takeIf { it.isNotBlank() && it != "null" },
                        sellerName = map["sellerName"]?.takeIf { it.isNotBlank() && it != "null" },
                        items = items.map {
                            ReceiptPrinter.QuotationPrintItem(
                                description = it.description,
                                quantity = it.quantity,
                                unitPrice = it.unitPrice,
                            )
                        },
                        discount = discount,
                        note = note,
                    )
                    // The local print job reuses the quotation id, so printing the same quotation
                    // again reuses that job id.
                    val jid = quotation.id
                    startQuotationPrint(jid, QuotationPrintJob(localData = data))
                    jid
                } catch (e: Throwable) {
                    log.error("Falha ao preparar impressão do orçamento (orçamento salvo): {}", e.message, e)
                    ""
                }
            } else {
                ""
            }
            "{\"ok\":true,\"quotationId\":\"${escJson(quotation.id)}\",\"printJobId\":\"${escJson(printJobId)}\"}"
        } catch (e: Exception) {
            log.error("saveQuotation falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }

    /**
     * ERP access runs off the FX thread and is bounded by a timeout; when the timeout is hit, the
     * fixed "taking too long" message is returned instead.
     */
    fun printQuotation(quotationId: String, customerName: String): String = offFxThreadWithTimeout(
        "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\"}",
    ) { printQuotationBlocking(quotationId, customerName) }

    private fun printQuotationBlocking(quotationId: String, customerName: String): String {
        return try {
            // ERP quotations are looked up by a numeric id, so a local "L-" number or any other
            // non-integer is rejected here.
            val qid = quotationId.trim().toIntOrNull()
                ?: return "{\"ok\":false,\"error\":\"ID de orçamento inválido.\"}"
            val client = PdvOfflineAppContext.erpSyncClientOrNull()
                ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP para baixar o orçamento. Conecte e tente de novo.\"}"
            when (val r = client.fetchQuotationDetail(qid)) {
                is QuotationDetailResult.Failure ->
                    "{\"ok\":false,\"error\":\"${escJson(r.reason)}\"}"
                is QuotationDetailResult.Success -> {
                    val q = r.quotation
                    if (q.items.isEmpty()) return "{\"ok\":false,\"error\":\"Orçamento sem itens.\"}"
                    val cfg = configSnapshot()
                    val data = ReceiptPrinter.QuotationPrintData(
                        companyName = cfg?.companyName ?: "",
                        quotationNumber = q.number,
                        customerName = customerName.takeIf { it.isNotBlank() && it != "null" },
                        sellerName = q.sellerName,
                        items = q.items.map {
                            ReceiptPrinter.QuotationPrintItem(
                                description = it.description,
                                quantity = parseMoney(it.quantity),
                                unitPrice = parseMoney(it.unitPrice),
                            )
                        },
                        discount = parseMoney(q.discount).max(BigDecimal.ZERO),
                    )
                    // The "erp-" prefix keeps these job ids apart from local quotation ids used as
                    // job ids.
                    val jid = "erp-${q.number}"
                    startQuotationPrint(jid, QuotationPrintJob(localData = data))
                    "{\"ok\":true,\"printJobId\":\"${escJson(jid)}\"}"
                }
            }
        } catch (e: Exception) {
            log.error("printQuotation falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }

    fun printLastSaleReceipt(saleId: String): String {
        return try {
            val sid = saleId.trim()
            if (sid.isEmpty()) return "{\"ok\":false,\"error\":\"ID da venda nao informado.\"}"
            val cfg = configSnapshot() ?: return "{\"ok\":false,\"error\":\"Configuracao do ERP indisponivel. Sincronize primeiro.\"}"
            // Only the 120 most recent "sale.created" outbox events are searched, so an older sale
            // is reported as not found even if it is still stored.
            val events = localStore.listRecentOutboxEvents(limit = 120, typeFilter = "sale.created")
            // The payload is matched as raw text, with and without a space after the colon,
            // instead of being parsed; other spacing or key order will not match.
            val evt = events.firstOrNull { event ->
                event.payloadJson.contains("\"offlineSaleId\":\"$sid\"") ||
                    event.payloadJson.contains("\"offlineSaleId\": \"$sid\"")
            } ?: return "{\"ok\":false,\"error\":\"Venda nao encontrada no historico local.\"}"
            // Unknown keys are ignored during decoding, so payloads written with extra fields
            // still decode.
            val payload = payloadJson.decodeFromString(OfflineSalePayloadV1.serializer(), evt.payloadJson)
            // Reprints always use non-fiscal mode with the detailed layout, whatever the
            // configured mode is.
            val result = ReceiptPrinter.printSaleReceipt(
                payload = payload,
                config = cfg,
                mode = ReceiptPrintMode.NAO_FISCAL,
                layout = NonFiscalReceiptLayout.DETALHADO,
            )
            "{\"ok\":true,\"message\":\"${escJson(result)}\"}"
        } catch (e: Exception) {
            log.error("printLastSaleReceipt falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }
}
