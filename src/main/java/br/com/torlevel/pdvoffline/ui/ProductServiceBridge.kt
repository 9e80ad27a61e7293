/*
 * Answers the product screen's requests with hand-built JSON strings, passing the work to
 * ProductOfflineService and LocalStore. Requests that save data arrive as a JSON string.
 * parseSimpleJson flattens that string into a map of strings, and the service validates it.
 * Replies follow one shape: writes return an object with "ok" plus either "error" or the saved
 * record's offline UUID, remote id and operation. Reads return a JSON array. Exceptions never
 * escape: they become an error object, or "[]" for lists. Every string value is passed through
 * escJson before it goes into the output.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.service.ProductOfflineService
import br.com.torlevel.pdvoffline.service.SaveAuxResult
import br.com.torlevel.pdvoffline.service.SaveProductResult
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.PsCategoryRow
import br.com.torlevel.pdvoffline.storage.PsProductRow
import br.com.torlevel.pdvoffline.storage.PsTaxRow
import br.com.torlevel.pdvoffline.storage.PsUnitRow
import br.com.torlevel.pdvoffline.storage.countPsPendingMutations
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

class ProductServiceBridge(
    private val localStore: LocalStore,
    private val productService: ProductOfflineService,
) {

    private val log = LoggerFactory.getLogger(ProductServiceBridge::class.java)

    fun listProducts(query: String, type: String): String {
        return try {
            // A blank type or the literal "all" means no type filter, so null is passed to the
            // service.
            val typeArg = if (type.isBlank() || type == "all") null else type
            buildJsonArray(productService.listProducts(query, typeArg)) { encodeProduct(it) }
        } catch (e: Exception) {
            log.error("listProducts falhou: {}", e.message, e)
            "[]"
        }
    }

    fun getProduct(id: String): String {
        return try {
            // A null result from the service returns early with a fixed "not found" error. It does
            // not go through the catch block.
            val product = productService.getProduct(id) ?: return """{"ok":false,"error":"Produto não encontrado."}"""
            """{"ok":true,"product":${encodeProduct(product)}}"""
        } catch (e: Exception) {
            log.error("getProduct falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    fun saveProduct(json: String): String {
        return try {
            val fields = parseSimpleJson(json)
            // A remoteId of null becomes 0, so the reply always holds a JSON number there.
            when (val res = productService.saveProduct(fields)) {
                is SaveProductResult.Failure -> """{"ok":false,"error":"${escJson(res.message)}"}"""
                is SaveProductResult.Success -> """{"ok":true,"offlineUuid":"${escJson(res.offlineUuid)}","remoteId":${res.remoteId ?: 0},"operation":"${escJson(res.operation)}"}"""
            }
        } catch (e: Exception) {
            log.error("saveProduct falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    fun deleteProduct(id: String): String {
        return try {
            // Same result mapping as saveProduct, but a success reports only the offline UUID.
            // Exceptions here are turned into an error reply without being logged.
            when (val res = productService.deleteProduct(id)) {
                is SaveProductResult.Failure -> """{"ok":false,"error":"${escJson(res.message)}"}"""
                is SaveProductResult.Success -> """{"ok":true,"offlineUuid":"${escJson(res.offlineUuid)}"}"""
            }
        } catch (e: Exception) {
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    fun getCategories(): String {
        return try {
            buildJsonArray(productService.getCategories()) { encodeCategory(it) }
        } catch (e: Exception) {
            log.error("getCategories falhou: {}", e.message)
            "[]"
        }
    }

    fun saveCategory(json: String): String = saveAux(json) { productService.saveCategory(it) }

    fun getUnits(): String {
        return try {
            buildJsonArray(productService.getUnits()) { encodeUnit(it) }
        } catch (e: Exception) {
            "[]"
        }
    }

    fun saveUnit(json: String): String = saveAux(json) { productService.saveUnit(it) }

    fun getTaxes(): String {
        return try {
            buildJsonArray(productService.getTaxes()) { encodeTax(it) }
        } catch (e: Exception) {
            "[]"
        }
    }

    fun saveTax(json: String): String = saveAux(json) { productService.saveTax(it) }

    fun getModuleStatus(): String {
        return try {
            val pending = localStore.countPsPendingMutations()
            // productCount is the size of the list from an unfiltered listing with 500 as the
            // third argument, so it counts only what that call returns.
            val total = productService.listProducts("", null, 500).size
            """{"ok":true,"productCount":$total,"pendingMutations":$pending}"""
        } catch (_: Exception) {
            """{"ok":true,"productCount":0,"pendingMutations":0}"""
        }
    }

    fun getWorkspaceStatus(): String {
        return WorkspaceStatusCache.workspaceStatusJson()
    }

    /** Foca a aba Vendas na shell JavaFX. */
    fun openSalesTab(): Boolean {
        return try {
            // If no selectMainTab callback is set, invoke is skipped and the method still returns
            // true. Index 0 is the tab this method is meant to focus.
            PdvOfflineAppContext.selectMainTab?.invoke(0)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shared by the category, unit and tax saves. Each passes its service call as the block.
     * Replies have the same shape as saveProduct, with a null remoteId written as 0.
     */
    private fun saveAux(json: String, block: (Map<String, String>) -> SaveAuxResult): String {
        return try {
            val fields = parseSimpleJson(json)
            when (val res = block(fields)) {
                is SaveAuxResult.Failure -> """{"ok":false,"error":"${escJson(res.message)}"}"""
                is SaveAuxResult.Success -> """{"ok":true,"offlineUuid":"${escJson(res.offlineUuid)}","remoteId":${res.remoteId ?: 0},"operation":"${escJson(res.operation)}"}"""
            }
        } catch (e: Exception) {
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    /**
     * Ids are JSON numbers, with null written as 0. Booleans are written as 1 or 0. Prices and
     * quantity are quoted strings. raw_json is sent as one escaped string, so the page must parse
     * it again. The line breaks inside the literal are plain whitespace between members.
     */
    private fun encodeProduct(row: PsProductRow): String =
        """{
"offlineUuid":"${escJson(row.offlineUuid)}",
"id":${row.remoteId ?: 0},
"name":"${escJson(row.name)}",
"sku":"${escJson(row.sku)}",
"type":"${escJson(row.type)}",
"sale_price":"${escJson(row.salePrice)}",
"purchase_price":"${escJson(row.purchasePrice)}",
"quantity":"${escJson(row.quantity)}",
"category_id":${row.categoryId ?: 0},
"unit_id":${row.unitId ?: 0},
"tax_id":${row.taxId ?: 0},
"is_active":${if (row.isActive) 1 else 0},
"pending_sync":${if (row.pendingSync) 1 else 0},
"raw_json":"${escJson(row.rawJson)}"
}"""

    private fun encodeCategory(row: PsCategoryRow): String =
        """{"offlineUuid":"${escJson(row.offlineUuid)}","id":${row.remoteId ?: 0},"name":"${escJson(row.name)}","type":${row.type},"color":"${escJson(row.color)}","pending_sync":${if (row.pendingSync) 1 else 0}}"""

    private fun encodeUnit(row: PsUnitRow): String =
        """{"offlineUuid":"${escJson(row.offlineUuid)}","id":${row.remoteId ?: 0},"name":"${escJson(row.name)}","pending_sync":${if (row.pendingSync) 1 else 0}}"""

    private fun encodeTax(row: PsTaxRow): String =
        """{"offlineUuid":"${escJson(row.offlineUuid)}","id":${row.remoteId ?: 0},"name":"${escJson(row.name)}","rate":"${escJson(row.rate)}","pending_sync":${if (row.pendingSync) 1 else 0}}"""

    private fun <T> buildJsonArray(list: List<T>, encode: (T) -> String): String =
        list.joinToString(",", "[", "]") { encode(it) }

    /**
     * Backslashes are doubled before quotes are escaped, so added escapes are not escaped again. A
     * newline becomes \n and a carriage return is dropped. For example, a"b becomes a\"b.
     */
    private fun escJson(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")

    // Extrai apenas pares chave/valor escalares (string, número, null/true/false).
    private fun parseSimpleJson(json: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // A quoted value runs to the first unescaped double quote and its escapes (\", \n, \\) are
        // decoded as JSON. Numbers may carry a leading minus sign and stop before the comma that
        // separates the next pair.
        val scalarRegex = Regex(""""(\w+)"\s*:\s*(?:"((?:[^"\\]|\\.)*)"|(-?\d[\d.]*)|(null|true|false))""")
        // findAll scans the whole text, so a key inside a nested object is collected too. A key
        // that repeats keeps its last value. Array values match none of the branches and are
        // skipped.
        for (m in scalarRegex.findAll(json)) {
            val key = m.groupValues[1]
            val value = when {
                // The captured text still holds its escapes. Wrapping it in quotes again and
                // parsing it as a JSON string decodes them. For example, the captured say \"hi\"
                // yields say "hi".
                m.groupValues[2].isNotEmpty() -> Json.parseToJsonElement("\"${m.groupValues[2]}\"").jsonPrimitive.content
                // Numbers stay as their source text. For example, "price": -12.50 stores "-12.50".
                // The literals null, true and false are stored as those words.
                m.groupValues[3].isNotEmpty() -> m.groupValues[3]
                else -> m.groupValues[4]
            }
            result[key] = value
        }
        return result
    }
}
