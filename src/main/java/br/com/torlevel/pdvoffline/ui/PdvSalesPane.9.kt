package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.sync.CustomerSearchResult
import br.com.torlevel.pdvoffline.sync.CustomerSearchRow
import javafx.application.Platform
import javafx.scene.control.ComboBox
import javafx.scene.layout.BorderPane

class PdvSalesPane : BorderPane() {

    private val customerCombo = ComboBox<NamedOption>()
    private var customerComboProgrammaticUpdate = false

    private var customerRemoteSearchRequestId = 0

    /** Todas as opções de cliente conhecidas, incluindo as mescladas da busca remota. */
    private var allCustomerOptions: List<NamedOption> = emptyList()
    private fun dispatchRemoteCustomerSearch(typed: String) {
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        customerRemoteSearchRequestId++
        val req = customerRemoteSearchRequestId
        // The network call runs off the FX thread; every UI change goes back through
        // Platform.runLater.
        Thread {
            val r = client.searchCustomersForCheckout(typed, 48)
            if (r is CustomerSearchResult.Success) {
                Platform.runLater {
                    // Drops a stale response: a newer search bumped the counter after this thread
                    // started, so only the latest request may merge rows.
                    if (req != customerRemoteSearchRequestId) return@runLater
                    val t = customerCombo.editor.text?.trim()
                    // The editor may have changed while the request ran; results for text the user
                    // no longer shows are discarded even if this is the latest request.
                    if (t != typed) return@runLater
                    mergeRemoteCustomerRows(r.rows)
                    // Sem novo fetch: o resultado da API já foi mesclado.
                    refreshCustomerSuggestionsFromEditor(scheduleRemote = false)
                }
            }
        }.apply {
            // Daemon so a pending search never keeps the JVM alive on exit.
            isDaemon = true
            name = "pdv-customer-search-erp"
        }.start()
    }

    /** Máscara de CPF (11 dígitos) ou CNPJ (14 dígitos); outros valores voltam apenas aparados. */
    private fun formatBrazilianCustomerDocument(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when (digits.length) {
            // 11 digits, e.g. 12345678901 -> 123.456.789-01.
            11 -> "${digits.substring(0, 3)}.${digits.substring(3, 6)}.${digits.substring(6, 9)}-${digits.substring(9)}"
            // 14 digits, e.g. 12345678000199 -> 12.345.678/0001-99.
            14 -> "${digits.substring(0, 2)}.${digits.substring(2, 5)}.${digits.substring(5, 8)}/${digits.substring(8, 12)}-${digits.substring(12)}"
            else -> raw.trim()
        }
    }
    private fun mergeRemoteCustomerRows(rows: List<CustomerSearchRow>) {
        if (rows.isEmpty()) return
        val byId = allCustomerOptions.associateBy { it.id }.toMutableMap()
        var changed = false
        for (r in rows) {
            val id = r.id.trim()
            // Rows already known by id keep their existing option; remote data never overwrites
            // local entries.
            if (id.isEmpty() || byId.containsKey(id)) continue
            val docClean = r.document.trim()
            val docFormatted = formatBrazilianCustomerDocument(docClean).takeIf { it.isNotBlank() }
            val label = when {
                // Id "0" never gets the document suffix, matching
                // restoreCustomerEditorFromSelection, which shows an empty editor for that id.
                docFormatted != null && id != "0" -> "${r.name.trim()} - $docFormatted"
                else -> r.name.trim()
            }
            // Search text holds both the raw and digits-only document, e.g. "123.456.789-01" also
            // matches "12345678901".
            val search = "${r.name} $docClean ${docClean.filter { it.isDigit() }}"
            byId[id] = NamedOption(id, label, search)
            changed = true
        }
        // Re-sorting only on change avoids replacing the list reference when every row was
        // skipped.
        if (changed) {
            allCustomerOptions = byId.values.sortedBy { it.label }
        }
    }

    private fun restoreCustomerEditorFromSelection() {
        val s = customerCombo.selectionModel.selectedItem
        customerCombo.editor.text = if (s != null && s.id != "0") s.label else ""
    }

    private fun commitCustomerFieldOnBlur() {
        val typed = customerCombo.editor.text?.trim().orEmpty()
        val sel = customerCombo.selectionModel.selectedItem
        fun clearSelectionKeepingEditorText(text: String) {
            // The flag is raised around programmatic edits so listeners can ignore them; finally
            // resets it even if a setter throws.
            customerComboProgrammaticUpdate = true
            try {
                customerCombo.selectionModel.clearSelection()
                customerCombo.editor.text = text
            } finally {
                customerComboProgrammaticUpdate = false
            }
        }
        // Empty text clears selection, editor and suggestion list together.
        if (typed.isEmpty()) {
            customerComboProgrammaticUpdate = true
            try {
                customerCombo.selectionModel.clearSelection()
                customerCombo.editor.text = ""
                customerCombo.items.setAll(emptyList())
            } finally {
                customerComboProgrammaticUpdate = false
            }
            return
        }
        // Texto igual ao rótulo do cliente selecionado: apenas restaura o texto a partir da seleção.
        if (sel != null && typed.equals(sel.label.trim(), ignoreCase = true)) {
            restoreCustomerEditorFromSelection()
            return
        }
        // With a selection and text long enough for suggestions, a case-insensitive exact label
        // match is selected instead of dropping the selection.
        if (sel != null && CustomerSearchUiLogic.shouldShowSuggestions(typed)) {
            val exact = allCustomerOptions.firstOrNull { it.label.equals(typed, ignoreCase = true) }
            if (exact != null) {
                customerComboProgrammaticUpdate = true
                try {
                    customerCombo.selectionModel.select(exact)
                    restoreCustomerEditorFromSelection()
                } finally {
                    customerComboProgrammaticUpdate = false
                }
                return
            }
            clearSelectionKeepingEditorText(typed)
            return
        }
        clearSelectionKeepingEditorText(typed)
    }

    private fun persistSelectedWarehouseQuiet(warehouseId: String) {
        val w = warehouseId.trim()
        // Blank or "0" ids are never persisted.
        if (w.isEmpty() || w == "0") return
        PdvOfflineAppContext.localStore.setSyncMeta("pdv_selected_warehouse_id", w)
    }

    private fun persistSelectedWarehouseAndResyncCatalog(warehouseId: String) {
        val w = warehouseId.trim()
        if (w.isEmpty() || w == "0") return
        val prev = PdvOfflineAppContext.localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim().orEmpty()
        persistSelectedWarehouseQuiet(w)
        // Same warehouse: only refresh the search, with no catalog resync.
        if (prev == w) {
            Platform.runLater { runSearch() }
            return
        }
        // Resetting the token to "0" makes the next background sync fetch the catalog again for
        // the new warehouse.
        PdvOfflineAppContext.localStore.setSyncMeta("catalog_last_sync_token", "0")
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        Platform.runLater { runSearch() }
    }

    private fun ComboBox<NamedOption>.selectNamedOptionByIdOrFirst(previousId: String?) {
        val id = previousId?.trim().orEmpty()
        // An id of "0" or blank counts as no previous choice, so the first item is selected when
        // any exist.
        val target = if (id.isNotEmpty() && id != "0") {
            items.firstOrNull { it.id == id }
        } else {
            null
        }
        if (target != null) selectionModel.select(target)
        else if (items.isNotEmpty()) selectionModel.selectFirst()
    }

    private fun ComboBox<RepresentadaConfigOption>.selectRepresentadaOptionByIdOrFirst(
        previousId: String?,
    ) {
        val id = previousId?.trim().orEmpty()
        val target = if (id.isNotEmpty() && id != "0") {
            items.firstOrNull { it.id == id }
        } else {
            null
        }
        if (target != null) selectionModel.select(target)
        else if (items.isNotEmpty()) selectionModel.selectFirst()
    }
}
