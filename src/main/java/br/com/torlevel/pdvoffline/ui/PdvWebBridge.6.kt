package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.LabelLayoutCatalog
import br.com.torlevel.pdvoffline.hardware.LabelPrinter
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.sync.OpenQuotationsResult
import br.com.torlevel.pdvoffline.sync.QuotationDetailResult
import java.util.LinkedHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

class PdvWebBridge {
  private val log = LoggerFactory.getLogger(PdvWebBridge::class.java)
  private val localStore = LocalStore()
  private val payloadJson = Json { ignoreUnknownKeys = true }

  fun isReceiptPrinterAvailable(): Boolean = ReceiptPrinter.isPrinterConfigured()

  // --- Etiquetas ---

  fun getLabelConfig(): String = try {
    // If the saved config cannot be read or serialized, the default label config is returned
    // rather than an error.
    LabelPrinter.configJson(configSnapshot()?.barcodeLabel ?: BarcodeLabelConfig())
  } catch (e: Exception) {
    log.error("getLabelConfig falhou: {}", e.message, e)
    LabelPrinter.configJson(BarcodeLabelConfig())
  }

  fun printProductLabels(requestJson: String): String {
    return try {
      val root = payloadJson.parseToJsonElement(requestJson).jsonObject
      // Preview accepts a JSON boolean or a string. Any string other than "true"
      // (case-insensitive), or no key at all, means a real print.
      val preview = root["preview"]?.jsonPrimitive?.booleanOrNull
        ?: root["preview"]?.jsonPrimitive?.contentOrNull?.equals("true", true) == true
      val snap = configSnapshot()
      val cfg = snap?.barcodeLabel ?: BarcodeLabelConfig()
      // A missing or blank size or output falls back to the saved label config. Output is
      // lowercased, but the configured fallback is used exactly as stored.
      val sizeKey = root["size"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { cfg.size }
      val output = root["output"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty().ifEmpty { cfg.output }
      // Only a missing "extraFields" key falls back to the config. A present but empty array, or
      // one holding only blank strings, gives no extra fields at all.
      val extraFields = root["extraFields"]?.jsonArray?.mapNotNull {
        it.jsonPrimitive.contentOrNull?.trim()?.takeIf { v -> v.isNotEmpty() }
      } ?: cfg.extraFields
      val requested = root["items"]?.jsonArray ?: emptyList()
      if (requested.isEmpty()) {
        return "{\"ok\":false,\"error\":\"Nenhum produto selecionado para etiquetar.\"}"
      }
      // A repeated id keeps its first position in the map but takes the last quantity sent, so
      // duplicates never add up.
      val qtyById = LinkedHashMap<Int, Int>()
      for (el in requested) {
        val obj = el.jsonObject
        val idPrim = obj["id"]?.jsonPrimitive ?: continue
        // The id may arrive as a number or as numeric text. Entries with no id or an unparseable
        // id are skipped, and so are non-positive ids.
        val id = idPrim.contentOrNull?.trim()?.toIntOrNull() ?: idPrim.intOrNull ?: continue
        if (id <= 0) continue
        val qtyPrim = obj["qty"]?.jsonPrimitive
        // A missing or non-numeric qty counts as 1. Every quantity is clamped to 1..999, so 0
        // becomes 1 and 5000 becomes 999.
        val qty = qtyPrim?.intOrNull ?: qtyPrim?.contentOrNull?.toIntOrNull() ?: 1
        qtyById[id] = qty.coerceIn(1, 999)
      }
      // Ids not found in the local catalog are dropped without notice. The request fails only when
      // none of them match.
      val rows = localStore.getCatalogProductsByRemoteIds(qtyById.keys.toList())
      if (rows.isEmpty()) {
        return "{\"ok\":false,\"error\":\"Produtos nao encontrados no catalogo local. Sincronize e tente de novo.\"}"
      }
      val layout = LabelLayoutCatalog.get(sizeKey)
      val fields = LabelLayoutCatalog.resolveFields(layout, extraFields)
      val company = snap?.companyName.orEmpty()
      val logoUrl = snap?.companyLogoPrintUrl.orEmpty()
      // The fallback of 1 only covers a row whose remoteId has no entry in the map.
      val batch = rows.map { r -> LabelPrinter.fromCatalog(r, company, logoUrl) to (qtyById[r.remoteId] ?: 1) }
      val msg = LabelPrinter.print(batch, layout, fields, output, preview)
      "{\"ok\":true,\"message\":\"${escJson(msg)}\",\"preview\":$preview}"
    } catch (e: Exception) {
      log.error("printProductLabels falhou: {}", e.message, e)
      "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
    }
  }

  /** Orcamentos abertos no ERP. Roda fora da thread do FX; se o ERP nao responder a tempo,
   *  devolve mensagem clara em vez de travar a interface. */
  fun listOpenQuotations(): String {
    // The ERP call runs off the FX thread. If it does not finish in time, the UI gets the fallback
    // JSON with an empty items list so the list screen can still render.
    return offFxThreadWithTimeout(
      fallbackJson = "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\",\"items\":[]}"
    ) {
      listOpenQuotationsBlocking()
    }
  }

  private fun listOpenQuotationsBlocking(): String {
    val client = PdvOfflineAppContext.erpSyncClientOrNull()
      ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP. Faça login/sincronização primeiro.\",\"items\":[]}"
    // At most 80 open quotations are requested.
    return when (val r = client.fetchOpenQuotations(limit = 80)) {
      is OpenQuotationsResult.Failure ->
        "{\"ok\":false,\"error\":\"${escJson(r.reason)}\",\"items\":[]}"
      is OpenQuotationsResult.Success -> {
        val items = buildJsonArray(r.rows) { openQuotationJson(it) }
        "{\"ok\":true,\"items\":$items}"
      }
    }
  }

  /** Detalhe de um orcamento. `quotationId` vem como string. */
  fun loadQuotationDetail(quotationId: String): String {
    return offFxThreadWithTimeout(
      fallbackJson = "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\"}"
    ) {
      loadQuotationDetailBlocking(quotationId)
    }
  }

  private fun loadQuotationDetailBlocking(quotationId: String): String {
    // Input is trimmed before parsing, so " 42 " is accepted while "abc" or "" are rejected before
    // any ERP call.
    val id = quotationId.trim().toIntOrNull()
      ?: return "{\"ok\":false,\"error\":\"ID de orçamento inválido.\"}"
    val client = PdvOfflineAppContext.erpSyncClientOrNull()
      ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP. Faça login/sincronização primeiro.\"}"
    return when (val r = client.fetchQuotationDetail(id)) {
      is QuotationDetailResult.Failure ->
        "{\"ok\":false,\"error\":\"${escJson(r.reason)}\"}"
      is QuotationDetailResult.Success -> {
        val q = r.quotation
        // A quotation with no items is reported as a failure, not as an empty success.
        if (q.items.isEmpty()) {
          "{\"ok\":false,\"error\":\"Orçamento sem itens.\"}"
        } else {
          val items = buildJsonArray(q.items) { quotationItemJson(it) }
          "{\"ok\":true,\"quotation\":{" +
            "\"id\":${q.id}," +
            "\"number\":\"${escJson(q.number)}\"," +
            "\"customerId\":${q.customerId}," +
            "\"warehouseId\":${q.warehouseId}," +
            "\"discount\":\"${escJson(q.discount)}\"," +
            "\"status\":\"${escJson(q.status)}\"," +
            "\"sellerId\":${q.sellerId}," +
            "\"sellerName\":\"${escJson(q.sellerName)}\"," +
            "\"items\":$items}}"
        }
      }
    }
  }

  /** Solicita transferencia entre filiais. Roda fora da thread do FX. */
  fun requestBranchTransfer(productId: String, fromWarehouseId: String, quantity: String, notes: String): String {
    return offFxThreadWithTimeout(
      fallbackJson = "{\"ok\":false,\"error\":\"O ERP está demorando para responder. Tente de novo em instantes.\"}"
    ) {
      requestBranchTransferBlocking(productId, fromWarehouseId, quantity, notes)
    }
  }

}
