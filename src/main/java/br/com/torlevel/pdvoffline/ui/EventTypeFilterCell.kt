package br.com.torlevel.pdvoffline.ui

import javafx.scene.control.ListCell

/** Célula do combo (Histórico de Vendas): tipos de evento em português. */
class EventTypeFilterCell(private val pane: SalesHistoryPane) : ListCell<String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        // Empty or recycled cells must clear their text, or an old label stays on screen.
        text = if (empty || item == null) null else pane.eventTypePtLabel(item)
    }
}
