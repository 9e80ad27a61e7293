/*
 * Renders an outbox event as a wrapping two-line label. The first line holds a sync icon, a
 * timestamp, the localized event type and a status tag; the second holds a summary built by the
 * pane. Cells are reused, so an empty update clears both text and graphic.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.OutboxEventFull

import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.text.TextAlignment

class SalesHistoryListCell(private val pane: SalesHistoryPane) : ListCell<OutboxEventFull>() {
    override fun updateItem(item: OutboxEventFull?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item == null) {
            text = null
            graphic = null
            return
        }
        // An event counts as failed only while unsynced and either marked "failed" or carrying a
        // non-blank error. Because `synced` is checked first in both branches, it outranks any
        // leftover error.
        val isFailed = !item.synced && (item.serverStatus.equals("failed", ignoreCase = true) ||
            !item.lastError.isNullOrBlank())
        val syncIcon = when {
            item.synced -> "✓"
            isFailed -> "✗"
            item.serverStatus.equals("server_received", ignoreCase = true) -> "↻"
            else -> "⏳"
        }
        val statusTag = when {
            item.synced -> ""
            isFailed -> " [ERRO]"
            item.serverStatus.equals("server_received", ignoreCase = true) -> " [no ERP]"
            else -> " [pendente]"
        }
        // An ISO value such as "yyyy-MM-ddTHH:mm:ss.SSS" becomes "yyyy-MM-dd HH:mm:ss", dropping
        // fractions and offsets.
        val ts = item.createdAt.replace("T", " ").take(19)
        val summary = pane.buildSummaryLine(item)
        val eventLabel = pane.eventTypePtLabel(item.eventType)
        val line1 = "$syncIcon  [$ts]  $eventLabel$statusTag"
        val label = Label("$line1\n    $summary").apply {
            isWrapText = true
            textAlignment = TextAlignment.LEFT
            maxWidth = Double.MAX_VALUE
        }
        // Binding to the list width, minus its insets and 24 px, lets the label wrap inside the
        // list instead of widening it.
        label.prefWidthProperty().bind(
            listView.widthProperty().subtract(listView.insets.left + listView.insets.right + 24.0)
        )
        text = null
        graphic = label
    }
}
