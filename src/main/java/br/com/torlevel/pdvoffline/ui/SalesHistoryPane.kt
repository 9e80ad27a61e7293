/*
 * Shows the events this terminal has queued in its local outbox and acts on sales chosen from that
 * list. loadHistory reads up to 500 events on a worker thread, filters them by type and period,
 * and hands the rows to the list on the FX thread. Selecting a row enables the sale actions and
 * starts an ERP status lookup for that event. Each sale action decodes the stored sale JSON,
 * gathers its choices through a fixed chain of modal dialogs, records the operation through
 * posService, asks for a background sync and reloads. The cash panel is rebuilt from cash.*
 * sync-meta values that this class only reads.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.LegalReturnReason
import br.com.torlevel.pdvoffline.domain.model.ProductExchange
import br.com.torlevel.pdvoffline.domain.model.ProductReturn
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.SaleChannel
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.fiscal.NfceSaleImportWait
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineCashierMovementPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftClosedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftOpenedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineReducaoZPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineSaleItemV1
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.OutboxEventFull
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.sync.EmitNfceForPosResult
import br.com.torlevel.pdvoffline.sync.SyncImportState
import br.com.torlevel.pdvoffline.sync.SyncImportStatusResult

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.Tooltip
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Callback

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The pane builds its whole layout in init, so creating it also starts the first history load and
 * registers a post-sync listener for the rest of its life.
 */
class SalesHistoryPane : VBox(10.0) {

    /**
     * Every payload decode and parse in this class uses this instance. Because ignoreUnknownKeys
     * is set, payloads that carry fields the V1 classes lack still decode, where a default Json
     * would throw.
     */
    private val histJson = Json { ignoreUnknownKeys = true }

    private val eventTypeFilter = ComboBox<String>().apply {
        items.setAll(
            "Todos",
            "sale.created",
            "sale.canceled",
            "sale.returned",
            "sale.exchanged",
            "quotation.created_or_updated",
            "cashier.shift.opened",
            "cashier.movement.created",
            "cashier.shift.closed",
            "cashier.reducao_z.generated",
        )
        selectionModel.selectFirst()
        // Without this cell factory the open drop-down would show raw type strings such as
        // "sale.created" and not the Portuguese label.
        cellFactory = Callback {
            object : ListCell<String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else eventTypePtLabel(item)
                }
            }
        }
        // The button cell draws the closed combo box. It must repeat the cell factory's mapping,
        // or the chosen value would show as a raw type string.
        buttonCell = object : ListCell<String>() {
            override fun updateItem(item: String?, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (empty || item == null) null else eventTypePtLabel(item)
            }
        }
    }

    private val periodFilter = ComboBox<String>().apply {
        items.setAll("Todos", "Hoje", "Turno atual")
        selectionModel.selectFirst()
    }

    /**
     * Each visible cell calls buildSummaryLine on every update, and that parses the event's JSON
     * payload again each time. A bad payload never breaks the cell, because buildSummaryLine falls
     * back to raw text.
     */
    private val listView = ListView<OutboxEventFull>().apply {
        selectionModel.selectionMode = SelectionMode.SINGLE
        cellFactory = Callback {
            object : ListCell<OutboxEventFull>() {
                override fun updateItem(item: OutboxEventFull?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty or recycled cells must have their text cleared to null, or they would
                    // keep showing the last event they held.
                    text = if (empty || item == null) {
                        null
                    } else {
                        "${eventTypePtLabel(item.eventType)} · ${buildSummaryLine(item)}"
                    }
                }
            }
        }
    }

    private val scopeHintLabel = Label(
        "Lista só o que aconteceu neste computador (vendas, caixa, orçamentos). Não baixa vendas do ERP " +
            "nem de outros caixas. Sincronizar envia a fila local e atualiza o catálogo.",
    ).apply {
        isWrapText = true
        maxWidth = Double.MAX_VALUE
        style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
    }

    /**
     * isManaged is toggled together with isVisible so the hidden hint takes no room in the VBox.
     * loadHistory switches both on only when the filtered result is empty.
     */
    private val emptyHintLabel = Label(
        "Nenhum evento neste terminal. Abra o caixa na aba Vendas e finalize uma venda " +
            "(ou abertura/fechamento de caixa) para aparecer aqui.",
    ).apply {
        isWrapText = true
        isVisible = false
        isManaged = false
        maxWidth = Double.MAX_VALUE
        style = "-fx-font-size: 12px; -fx-text-fill: #64748b; -fx-padding: 8 0 4 0;"
    }

    private val statusLabel = Label()
    private val selectedSyncStatusLabel = Label("Status da venda selecionada: —")
    /**
     * The label's width is bound to its row in init, so long server details wrap inside the pane
     * and do not widen it.
     */
    private val selectedSyncDetailLabel = Label("Detalhes de sincronização: —").apply {
        isWrapText = true
        maxWidth = Double.MAX_VALUE
    }
    /**
     * Holds the ERP import state of the selected event. It is reset to null when nothing is
     * selected, when no ERP client exists or when the lookup fails. It is written from the worker
     * thread started in refreshSelectedEventSyncStatus.
     */
    private var selectedServerState: SyncImportState? = null

    /**
     * The three buttons below start disabled. The selection listener enables them only when
     * resolveSaleCreatedEvent finds a sale.created event for the selected row.
     */
    private val quickReprintNonFiscalBtn = Button("Imprimir comprovante (não fiscal)").apply {
        isDisable = true
        graphic = PdvPrintUi.printerGlyph(16.0)
        contentDisplay = ContentDisplay.LEFT
        tooltip = Tooltip("Cupom comercial no perfil de papel configurado (58 ou 80 mm).")
    }
    private val quickReprintFiscalBtn = Button("Imprimir DANFE NFC-e (58/80 mm)").apply {
        isDisable = true
        graphic = PdvPrintUi.printerGlyph(16.0)
        contentDisplay = ContentDisplay.LEFT
        tooltip = Tooltip("Documento auxiliar modelo 65; PDF do ERP é complementar após emissão.")
    }
    private val emitNfceBtn = Button("Emitir NFC-e agora").apply {
        isDisable = true
    }
    private val cashStatusLabel = Label()
    private val cashTotalsLabel = Label()
    private val cashLastZLabel = Label()
    /**
     * The buttons from here to copyIdBtn start disabled, and the selection listener changes their
     * state on every selection.
     */
    private val reprintBtn = Button("Imprimir cupom…").apply {
        isDisable = true
        graphic = PdvPrintUi.printerGlyph(16.0)
        contentDisplay = ContentDisplay.LEFT
        tooltip = Tooltip("Escolhe comprovante não fiscal ou DANFE auxiliar NFC-e.")
    }
    private val createQuotationBtn = Button("Gerar orçamento (sem fiscal)").apply {
        isDisable = true
    }
    private val cancelSaleBtn = Button("Cancelar venda selecionada").apply {
        isDisable = true
    }
    private val returnSaleBtn = Button("Arrependimento (devolução total)").apply {
        isDisable = true
    }
    private val partialReturnSaleBtn = Button("Devolução parcial").apply {
        isDisable = true
    }
    private val exchangeSaleBtn = Button("Registrar troca").apply {
        isDisable = true
    }
    private val copyIdBtn = Button("Copiar ID evento").apply {
        isDisable = true
    }
    private val printCashSummaryBtn = Button("Imprimir resumo de caixa").apply {
        graphic = PdvPrintUi.printerGlyph(16.0)
        contentDisplay = ContentDisplay.LEFT
    }
    private val syncNowBtn = Button("Sincronizar agora")
    private val refreshBtn = Button("Atualizar lista")
    /**
     * Hidden and unmanaged until loadHistory finds an expired-token error on one of the listed
     * rows.
     */
    private val reauthBtn = Button("Sessão expirada — entrar novamente").apply {
        isVisible = false
        isManaged = false
    }

    init {
        padding = Insets(16.0)
        VBox.setVgrow(listView, Priority.ALWAYS)

        // Pairs each button with the width used as both its minimum and its preferred width.
        // Reauth gets the widest size because its text is the longest.
        listOf(
            quickReprintNonFiscalBtn to 220.0,
            quickReprintFiscalBtn to 220.0,
            emitNfceBtn to 170.0,
            reprintBtn to 180.0,
            createQuotationBtn to 210.0,
            cancelSaleBtn to 190.0,
            returnSaleBtn to 230.0,
            partialReturnSaleBtn to 170.0,
            exchangeSaleBtn to 150.0,
            copyIdBtn to 150.0,
            printCashSummaryBtn to 190.0,
            syncNowBtn to 160.0,
            refreshBtn to 140.0,
            reauthBtn to 240.0,
        ).forEach { (btn, min) -> tuneActionButton(btn, min) }

        // statusLabel and reauthBtn sit in the filter row so the event count and the session
        // warning show next to the controls that trigger a reload.
        val filterRow = FlowPane(8.0, 8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                Label("Tipo de evento:"),
                eventTypeFilter,
                Label("Período:"),
                periodFilter,
                refreshBtn,
                reauthBtn,
                statusLabel,
            )
        }
        eventTypeFilter.prefWidth = 220.0
        periodFilter.prefWidth = 140.0

        val actionsRow = FlowPane(8.0, 8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                reprintBtn,
                createQuotationBtn,
                cancelSaleBtn,
                returnSaleBtn,
                partialReturnSaleBtn,
                exchangeSaleBtn,
                copyIdBtn,
                printCashSummaryBtn,
                syncNowBtn,
            )
        }
        val cashRow = VBox(2.0).apply {
            children.addAll(cashStatusLabel, cashTotalsLabel, cashLastZLabel)
            style = "-fx-font-size: 11px; -fx-text-fill: #334155;"
        }
        val selectedSyncRow = VBox(2.0).apply {
            children.addAll(selectedSyncStatusLabel, selectedSyncDetailLabel)
            style = "-fx-font-size: 11px; -fx-text-fill: #334155;"
        }
        selectedSyncDetailLabel.prefWidthProperty().bind(selectedSyncRow.widthProperty())
        val selectedSyncActionsRow = FlowPane(8.0, 8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(quickReprintNonFiscalBtn, quickReprintFiscalBtn, emitNfceBtn)
        }

        // The order of these children is the vertical order on screen, with the list as the only
        // child set to grow.
        children.addAll(
            Label("Historico de Eventos PDV Offline").apply {
                style = "-fx-font-size: 14px; -fx-font-weight: bold;"
            },
            scopeHintLabel,
            cashRow,
            selectedSyncRow,
            selectedSyncActionsRow,
            filterRow,
            emptyHintLabel,
            listView,
            actionsRow,
        )

        refreshBtn.setOnAction { loadHistory() }
        eventTypeFilter.setOnAction { loadHistory() }
        periodFilter.setOnAction { loadHistory() }
        // Three rules set the buttons. The full sale actions need a selected sale.created event.
        // Copy ID needs any selection. The quick print and emit buttons also accept a canceled,
        // returned or exchanged event, as long as resolveSaleCreatedEvent finds its sale.created
        // event locally. That lookup runs on the FX thread and may decode up to 500 payloads on
        // each selection change.
        listView.selectionModel.selectedItemProperty().addListener { _, _, selected ->
            val hasSel = selected != null
            val isSaleCreated = selected?.eventType == "sale.created"
            reprintBtn.isDisable = !isSaleCreated
            createQuotationBtn.isDisable = !isSaleCreated
            cancelSaleBtn.isDisable = !isSaleCreated
            returnSaleBtn.isDisable = !isSaleCreated
            partialReturnSaleBtn.isDisable = !isSaleCreated
            exchangeSaleBtn.isDisable = !isSaleCreated
            copyIdBtn.isDisable = !hasSel
            refreshSelectedEventSyncStatus(selected)
            val hasSaleLink = resolveSaleCreatedEvent(selected) != null
            quickReprintNonFiscalBtn.isDisable = !hasSaleLink
            quickReprintFiscalBtn.isDisable = !hasSaleLink
            emitNfceBtn.isDisable = !hasSaleLink
        }
        // Each action handler reads the current selection again and does nothing if the selection
        // was cleared between enabling and clicking.
        reprintBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handleReprint(item)
        }
        createQuotationBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handleCreateQuotation(item)
        }
        // Copies the outbox event id, not the sale id stored in the payload.
        copyIdBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            val cb = Clipboard.getSystemClipboard()
            val content = ClipboardContent().apply { putString(item.eventId) }
            cb.setContent(content)
            alert(Alert.AlertType.INFORMATION, "ID copiado para a area de transferencia:\n${item.eventId}")
        }
        cancelSaleBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handleCancelSale(item)
        }
        returnSaleBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handleTotalReturn(item)
        }
        partialReturnSaleBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handlePartialReturn(item)
        }
        exchangeSaleBtn.setOnAction {
            val item = listView.selectionModel.selectedItem ?: return@setOnAction
            handleExchange(item)
        }
        printCashSummaryBtn.setOnAction { handlePrintCashSummary() }
        syncNowBtn.setOnAction { handleSyncNow() }
        // requestReauth is read when the button is clicked, not when the pane is built, so a login
        // hook set later is still picked up.
        reauthBtn.setOnAction {
            val open = PdvOfflineAppContext.requestReauth
            if (open == null) {
                alert(Alert.AlertType.WARNING, "Não foi possível abrir login agora. Reinicie o PDV Offline.")
            } else {
                open()
            }
        }
        quickReprintNonFiscalBtn.setOnAction { handleQuickReprint(ReceiptPrintMode.NAO_FISCAL) }
        quickReprintFiscalBtn.setOnAction { handleQuickReprint(ReceiptPrintMode.FISCAL_NFCE_M65) }
        emitNfceBtn.setOnAction { handleEmitNfceNow() }

        // The reload is posted with runLater so it starts on the FX thread, whatever thread calls
        // the listener.
        PdvOfflineAppContext.addPostSyncListener {
            Platform.runLater { loadHistory() }
        }

        // Fills the list right away. This does nothing if the local store is not yet initialized,
        // and then only a later refresh, filter change or sync fills it.
        loadHistory()
    }

    /**
     * Minimum and preferred widths are set equal so FlowPane never shrinks a button below its
     * label width. The unbounded maximum lets it stretch, and wrapping keeps long Portuguese
     * labels inside it.
     */
    private fun tuneActionButton(btn: Button, minWidth: Double = 160.0) {
        btn.minWidth = minWidth
        btn.prefWidth = minWidth
        btn.maxWidth = Double.MAX_VALUE
        btn.isWrapText = true
        btn.alignment = Pos.CENTER
    }

    /**
     * Lets other code force a reload. It goes through the same store-initialized check as every
     * other reload.
     */
    fun reloadFromStore() {
        loadHistory()
    }

    /**
     * Both filter values are read on the FX thread before the worker starts. The store query and
     * the period filter then run off the FX thread, and all control updates go back through
     * runLater. The period filter only trims the at most 500 rows the store returns, so "Hoje"
     * lists only today's events among those rows.
     */
    private fun loadHistory() {
        if (!PdvOfflineAppContext.isLocalStoreInitialized) return
        val filter = eventTypeFilter.selectionModel.selectedItem?.takeIf { it != "Todos" }
        val period = periodFilter.selectionModel.selectedItem ?: "Todos"
        Thread {
            val rows = PdvOfflineAppContext.localStore.listRecentOutboxEvents(500, filter)
            val filteredRows = applyPeriodFilter(rows, period)
            Platform.runLater {
                listView.items = FXCollections.observableArrayList(filteredRows)
                val empty = filteredRows.isEmpty()
                emptyHintLabel.isVisible = empty
                emptyHintLabel.isManaged = empty
                // A single row whose lastError looks like an expired session is enough to switch
                // the whole pane into its re-login state. Sync Now is disabled, because syncing
                // with an expired token would just fail again.
                val tokenExpired = filteredRows.any { isTokenExpiredError(it.lastError) }
                statusLabel.text = if (tokenExpired) {
                    "${filteredRows.size} evento(s) · Sessão expirada"
                } else {
                    "${filteredRows.size} evento(s)"
                }
                reauthBtn.isVisible = tokenExpired
                reauthBtn.isManaged = tokenExpired
                syncNowBtn.isDisable = tokenExpired
                // Called inside runLater, so the cash labels refresh on the FX thread every time
                // the list reloads.
                refreshCashStatus()
            }
        }.start()
    }

    /**
     * An error counts as an expired session only when it has both an HTTP-auth marker and a token
     * marker. For example, "HTTP 401: token has expired" is true, "401 Unauthorized" alone is
     * false, and "jwt malformed" without 401 or unauthorized is false. Matching is done on the
     * trimmed, lower-cased text, and null or blank gives false.
     */
    private fun isTokenExpiredError(raw: String?): Boolean {
        val msg = raw?.trim()?.lowercase().orEmpty()
        if (msg.isBlank()) return false
        return (msg.contains("401") || msg.contains("unauthorized")) &&
            (msg.contains("token has expired") || msg.contains("token expir") || msg.contains("jwt"))
    }

    private fun applyPeriodFilter(rows: List<OutboxEventFull>, period: String): List<OutboxEventFull> {
        val today = LocalDate.now()
        val openedInst = parseInstantSafe(PdvOfflineAppContext.localStore.getSyncMeta(META_CASH_OPENED_AT))
        return when (period) {
            "Todos" -> rows

            "Turno atual" -> if (openedInst == null) {
                emptyList()
            } else {
                rows.filter { ev ->
                    val inst = parseInstantSafe(ev.createdAt) ?: return@filter false
                    // The test is inclusive. An event created at exactly the opening instant
                    // belongs to the shift.
                    !inst.isBefore(openedInst)
                }
            }

            else -> rows.filter { ev ->
                val inst = parseInstantSafe(ev.createdAt) ?: return@filter false
                // The instant is converted to the system default zone before its date is compared.
                // For example, an event stamped 01:30Z counts for the previous local day in a zone
                // three hours behind UTC.
                inst.atZone(ZoneId.systemDefault()).toLocalDate() == today
            }
        }
    }

    /**
     * All values come from sync meta, read on the FX thread. Missing or unparseable values become
     * zero through parseMoney, so a fresh terminal shows zero for every total and FECHADO. Only
     * the exact string "1" counts as open.
     */
    private fun refreshCashStatus() {
        val store = PdvOfflineAppContext.localStore
        val open = store.getSyncMeta(META_CASH_OPEN) == "1"
        val initial = parseMoney(store.getSyncMeta(META_CASH_INITIAL))
        val supplies = parseMoney(store.getSyncMeta(META_CASH_SUPPLIES))
        val withdraws = parseMoney(store.getSyncMeta(META_CASH_WITHDRAWS))
        val cashSales = parseMoney(store.getSyncMeta(META_CASH_SALES))
        val refunds = parseMoney(store.getSyncMeta(META_CASH_REFUNDS))
        val cancellations = parseMoney(store.getSyncMeta(META_CASH_CANCELLATIONS))
        // The expected drawer amount comes from offlineCashDrawerExpected, so this panel and the
        // printed summary use the same calculation.
        val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
        val lastZ = store.getSyncMeta(META_CASH_LAST_Z_AT).orEmpty()
        cashStatusLabel.text = "Caixa atual: ${if (open) "ABERTO" else "FECHADO"}"
        // Refunds and cancellations are shown added together as one Estornos figure, while
        // offlineCashDrawerExpected receives them separately.
        cashTotalsLabel.text =
            "Fundo R$ ${fmt(initial)} · Supr R$ ${fmt(supplies)} · Sang R$ ${fmt(withdraws)} · " +
                "Dinheiro R$ ${fmt(cashSales)} · Estornos R$ ${fmt(refunds.add(cancellations))} · " +
                "Previsto R$ ${fmt(expected)}"
        // Replacing T and keeping 19 characters turns an ISO timestamp into "yyyy-MM-dd HH:mm:ss".
        // A blank value shows a dash.
        cashLastZLabel.text = "Última redução Z: ${lastZ.ifBlank { "—" }.replace("T", " ").take(19)}"
    }

    /**
     * Reads the same sync-meta values as refreshCashStatus, at the moment of printing, so the
     * printout can differ from the panel if the meta changed since the last reload. Printing runs
     * on the FX thread, and the message returned by the printer is shown as-is.
     */
    private fun handlePrintCashSummary() {
        val store = PdvOfflineAppContext.localStore
        val open = store.getSyncMeta(META_CASH_OPEN) == "1"
        val initial = parseMoney(store.getSyncMeta(META_CASH_INITIAL))
        val supplies = parseMoney(store.getSyncMeta(META_CASH_SUPPLIES))
        val withdraws = parseMoney(store.getSyncMeta(META_CASH_WITHDRAWS))
        val cashSales = parseMoney(store.getSyncMeta(META_CASH_SALES))
        val refunds = parseMoney(store.getSyncMeta(META_CASH_REFUNDS))
        val cancellations = parseMoney(store.getSyncMeta(META_CASH_CANCELLATIONS))
        val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
        val openedAt = store.getSyncMeta(META_CASH_OPENED_AT).orEmpty()
        val lastZ = store.getSyncMeta(META_CASH_LAST_Z_AT).orEmpty()
        val lines = listOf(
            "Status: ${if (open) "ABERTO" else "FECHADO"}",
            "Abertura: ${openedAt.ifBlank { "—" }.replace("T", " ").take(19)}",
            "Fundo inicial: R$ ${fmt(initial)}",
            "Suprimentos: R$ ${fmt(supplies)}",
            "Sangrias: R$ ${fmt(withdraws)}",
            "Vendas em dinheiro: R$ ${fmt(cashSales)}",
            "Estornos/cancelamentos: R$ ${fmt(refunds.add(cancellations))}",
            "Saldo previsto: R$ ${fmt(expected)}",
            "Última redução Z: ${lastZ.ifBlank { "—" }.replace("T", " ").take(19)}",
        )
        val msg = ReceiptPrinter.printOperationalReceipt("RESUMO DE CAIXA (OFFLINE)", lines)
        alert(Alert.AlertType.INFORMATION, msg)
    }

    /**
     * Resumo legível do evento para exibição na lista.
     */
    internal fun buildSummaryLine(item: OutboxEventFull): String = try {
        val obj = histJson.parseToJsonElement(item.payloadJson).jsonObject
        when (item.eventType) {
            "sale.created" -> {
                // The sequence shows only when offlineSaleSequence is a number that fits in an
                // Int. Otherwise the "Venda #" prefix is left out.
                val saleSequence = obj["offlineSaleSequence"]
                    ?.jsonPrimitive
                    ?.intOrNull
                val itemCount = obj["items"]?.let {
                    try {
                        it.jsonObject["size"]
                            ?.jsonPrimitive
                            ?.intOrNull
                    } catch (_: Exception) {
                        null
                    }
                }
                // The total is the sum of the decoded payments, not of the item lines. It is null
                // when the payload does not decode as a sale.
                val total = try {
                    sumPaymentsFromJson(item.payloadJson)
                } catch (_: Exception) {
                    null
                }
                // Each part is appended only when present. For example, sequence 12 with payments
                // 10.00 and 5.50 gives "Venda #12 Total R$ 15.50", or "15,50" under a pt-BR
                // default locale, because String.format follows the default locale. The error
                // suffix appears only for unsynced events and is capped at 220 characters. If
                // nothing was appended, the raw payload prefix is shown.
                buildString {
                    if (saleSequence != null) append("Venda #$saleSequence ")
                    if (total != null) append("Total R$ ${"%.2f".format(total)}")
                    if (item.lastError != null && !item.synced) {
                        append(" | Erro: ${item.lastError.take(220)}")
                    }
                }.ifBlank { item.payloadJson.take(80) }
            }

            "sale.canceled" -> {
                // Cancel payloads are read with offlineSaleId first and then saleId, and a
                // question mark is shown when neither is present.
                val saleId = obj["offlineSaleId"]?.jsonPrimitive?.content
                    ?: obj["saleId"]?.jsonPrimitive?.content
                    ?: "?"
                val reason = obj["reason"]?.jsonPrimitive?.content.orEmpty()
                "Cancelamento da venda $saleId" + if (reason.isNotBlank()) " · Motivo: $reason" else ""
            }

            "sale.returned" -> {
                val saleId = obj["offlineSaleId"]?.jsonPrimitive?.content ?: "?"
                "Devolução registrada para venda $saleId"
            }

            "sale.exchanged" -> {
                val newSaleId = obj["newSaleId"]?.jsonPrimitive?.content ?: "?"
                "Troca vinculada à nova venda $newSaleId"
            }

            "quotation.created_or_updated" -> {
                val quotationId = obj["offlineQuotationId"]?.jsonPrimitive?.content ?: "?"
                // contentOrNull turns a JSON null customer into "Balcão", the walk-in default.
                val customerId = obj["customerId"]?.jsonPrimitive?.contentOrNull ?: "Balcão"
                "Orçamento $quotationId · Cliente: $customerId · Sem documento fiscal"
            }

            "cashier.shift.opened" -> {
                // The cashier events are decoded into their typed V1 payloads. A decode failure
                // goes to the outer catch and shows the raw payload prefix.
                val p = histJson.decodeFromString(
                    OfflineCashierShiftOpenedPayloadV1.serializer(),
                    item.payloadJson,
                )
                "Abertura em ${p.openedAt.replace("T", " ").take(19)} · Fundo R$ ${fmt(parseMoney(p.initialCash))}"
            }

            "cashier.movement.created" -> {
                val p = histJson.decodeFromString(
                    OfflineCashierMovementPayloadV1.serializer(),
                    item.payloadJson,
                )
                // Only a movementType equal to "supply", ignoring case, is labelled Suprimento.
                // Every other value, including unknown ones, is labelled Sangria.
                val t = if (p.movementType.equals("supply", ignoreCase = true)) {
                    "Suprimento"
                } else {
                    "Sangria"
                }
                "$t R$ ${fmt(parseMoney(p.amount))} · ${p.createdAt.replace("T", " ").take(19)}"
            }

            "cashier.reducao_z.generated" -> {
                val p = histJson.decodeFromString(OfflineReducaoZPayloadV1.serializer(), item.payloadJson)
                "Redução Z · ${p.generatedAt.replace("T", " ").take(19)} · Líquido R$ ${fmt(parseMoney(p.netSales))}"
            }

            "cashier.shift.closed" -> {
                val p = histJson.decodeFromString(
                    OfflineCashierShiftClosedPayloadV1.serializer(),
                    item.payloadJson,
                )
                "Fechamento · Previsto R$ ${fmt(parseMoney(p.expectedCash))} · Contado R$ ${fmt(parseMoney(p.countedCash))} · Dif R$ ${fmt(parseMoney(p.difference))}"
            }

            else -> obj.keys.take(3).joinToString(", ").ifBlank { item.payloadJson.take(80) }
        }
    } catch (_: Exception) {
        item.payloadJson.take(80)
    }

    private fun sumPaymentsFromJson(payloadJson: String): Double? = try {
        val sale = histJson.decodeFromString(OfflineSalePayloadV1.serializer(), payloadJson)
        sale.payments.sumOf { it.amount.toDoubleOrNull() ?: 0.0 }
    } catch (_: Exception) {
        null
    }

    // ─── Handlers ────────────────────────────────────────────────────────────────

    private fun handleReprint(item: OutboxEventFull) {
        // Printing needs the ERP configuration snapshot stored under "pdv_config_snapshot".
        // Without it the handler stops before asking anything.
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        if (snap == null) {
            alert(Alert.AlertType.WARNING, "Configuracao do ERP ainda nao disponivel. Sincronize primeiro.")
            return
        }

        val baseChoice = ChoiceDialog(ReceiptPrintMode.NAO_FISCAL, ReceiptPrintMode.entries).apply {
            title = "Reimprimir cupom"
            headerText = "Tipo de impressao"
            contentText =
                "Nao fiscal: comprovante comercial.\n" +
                    "Fiscal: documento auxiliar DANFE NFC-e (modelo 65, perfil 58/80 mm). " +
                    "Chave de acesso e QR Code sao gerados no ERP apos autorizacao SEFAZ."
        }
        // Dismissing the mode dialog cancels the reprint.
        val printMode = baseChoice.showAndWait().orElse(null) ?: return

        // The layout dialog appears only for non-fiscal prints. Dismissing it falls back to
        // DETALHADO and does not abort, unlike the mode dialog.
        val nonFiscalLayout = if (printMode == ReceiptPrintMode.NAO_FISCAL) {
            ChoiceDialog(NonFiscalReceiptLayout.DETALHADO, NonFiscalReceiptLayout.entries).apply {
                title = "Layout do cupom não fiscal"
                headerText = "Escolha o formato do comprovante"
                contentText = "Layout:"
            }.showAndWait().orElse(NonFiscalReceiptLayout.DETALHADO)
        } else NonFiscalReceiptLayout.DETALHADO

        // Decoding and printing run on a worker thread, and both the result message and any error
        // are posted back with runLater. The NFC-e snapshot is looked up by this event's id only
        // for fiscal mode and may be null, which leaves printSaleReceipt to print without it.
        Thread {
            try {
                val payload = histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
                val nfceSnap = if (printMode == ReceiptPrintMode.FISCAL_NFCE_M65) {
                    PdvOfflineAppContext.localStore.getNfceSnapshotByEventId(item.eventId)
                } else {
                    null
                }
                val result = ReceiptPrinter.printSaleReceipt(payload, snap, printMode, nonFiscalLayout, nfceSnap)
                Platform.runLater { alert(Alert.AlertType.INFORMATION, result) }
            } catch (ex: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Erro ao reimprimir: ${ex.message ?: ex.javaClass.simpleName}")
                }
            }
        }.start()
    }

    /**
     * The steps run in a fixed order: decode the sale, ask for a reason, ask for the fiscal
     * release, validate it, record the cancel, request a sync and reload. Any early return leaves
     * nothing recorded. The cancel targets payload.offlineSaleId, not the outbox event id.
     */
    private fun handleCancelSale(item: OutboxEventFull) {
        val payload = try {
            histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
        } catch (ex: Exception) {
            alert(Alert.AlertType.ERROR, "Não foi possível ler a venda: ${ex.message}")
            return
        }

        // The reason dialog is pre-filled, so pressing OK without editing records that default
        // text. Dismissing the dialog or clearing the field aborts.
        val reason = TextInputDialog("Cancelamento no PDV offline").apply {
            title = "Cancelar venda"
            headerText = "Venda #${payload.offlineSaleSequence}"
            contentText = "Motivo:"
        }.showAndWait().orElse("").trim()

        if (reason.isEmpty()) return

        val fiscalChoice = promptFiscalNfceRelease(
            title = "Cancelamento e NFC-e",
            explanation =
                "Se a venda já tiver NFC-e autorizada no servidor após a sincronização, " +
                    "escolha como liberar o cancelamento no ERP.",
        )
        // The minimum is counted on the trimmed text from promptFiscalNfceRelease. For example,
        // "erro" has 4 characters and stops the cancel. Dismissing the justification dialog yields
        // an empty text, which is stopped here too.
        if (fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL &&
            fiscalChoice.sefazJustificativa.length < 15
        ) {
            alert(Alert.AlertType.WARNING, "Justificativa SEFAZ deve ter ao menos 15 caracteres.")
            return
        }
        // Non-numeric input has already become 0 in promptFiscalNfceRelease, so this check also
        // rejects typos such as "12a".
        if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE &&
            fiscalChoice.devolucaoNfeId <= 0L
        ) {
            alert(Alert.AlertType.WARNING, "Informe o ID numérico da NF-e de devolução no Fiscal2026.")
            return
        }

        // posService is called directly on the FX thread. The fiscal fields depend on the chosen
        // mode: the justification is empty unless SEFAZ_CANCEL was picked, and the NF-e id is 0
        // unless DEVOLUCAO_NFE was picked.
        val svc = PdvOfflineAppContext.posService
        svc.cancelSale(
            saleId = payload.offlineSaleId,
            reason = reason,
            cancelNfceInSefaz = fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL,
            sefazCancelJustificativa = fiscalChoice.sefazJustificativa,
            devolucaoNfeId = if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE) {
                fiscalChoice.devolucaoNfeId
            } else {
                0L
            },
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Cancelamento registrado e enviado para sincronização.")
        loadHistory()
    }

    /**
     * The flow matches the cancel flow, with a legal-reason and channel step after the reason. The
     * return always covers every item of the sale at its full sold quantity.
     */
    private fun handleTotalReturn(item: OutboxEventFull) {
        val payload = try {
            histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
        } catch (ex: Exception) {
            alert(Alert.AlertType.ERROR, "Não foi possível ler a venda: ${ex.message}")
            return
        }
        val reason = TextInputDialog("Arrependimento do cliente").apply {
            title = "Devolução total"
            headerText = "Venda #${payload.offlineSaleSequence}"
            contentText = "Motivo:"
        }.showAndWait().orElse("").trim()

        if (reason.isEmpty()) return
        // These two dialogs never abort. When dismissed they fall back to OUTRO and BALCAO, so
        // only the reason and fiscal steps can cancel a total return.
        val (legalReason, channel) = pickLegalReturnContext()

        val fiscalChoice = promptFiscalNfceRelease(
            title = "Devolução total e NFC-e",
            explanation =
                "Se a venda já tiver NFC-e autorizada no servidor após a sincronização, " +
                    "escolha como liberar a devolução no ERP.",
        )
        if (fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL &&
            fiscalChoice.sefazJustificativa.length < 15
        ) {
            alert(Alert.AlertType.WARNING, "Justificativa SEFAZ deve ter ao menos 15 caracteres.")
            return
        }
        if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE &&
            fiscalChoice.devolucaoNfeId <= 0L
        ) {
            alert(Alert.AlertType.WARNING, "Informe o ID numérico da NF-e de devolução no Fiscal2026.")
            return
        }

        // Quantities and prices go through parseDecimal, so comma-decimal strings in the payload
        // convert correctly, and unreadable ones become zero instead of failing.
        val ret = ProductReturn(
            originalSaleId = payload.offlineSaleId,
            items = payload.items.map {
                SaleItem(
                    productId = it.productId,
                    description = it.description,
                    quantity = parseDecimal(it.quantity),
                    unitPrice = parseDecimal(it.unitPrice),
                )
            },
            reason = reason,
            legalReason = legalReason,
            saleChannel = channel,
            cancelNfceInSefaz = fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL,
            sefazCancelJustificativa = fiscalChoice.sefazJustificativa,
            devolucaoNfeId = if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE) {
                fiscalChoice.devolucaoNfeId
            } else {
                0L
            },
        )
        PdvOfflineAppContext.posService.createReturn(ret)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Devolução total registrada e enviada para sincronização.")
        loadHistory()
    }

    /**
     * Builds a grid with one row per sale line. Each field is kept with its line and its sold
     * quantity, so the later checks can compare each entry against its own maximum.
     */
    private fun handlePartialReturn(item: OutboxEventFull) {
        val payload = try {
            histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
        } catch (ex: Exception) {
            alert(Alert.AlertType.ERROR, "Não foi possível ler a venda: ${ex.message}")
            return
        }

        val rowDialog = GridPane().apply {
            hgap = 8.0
            vgap = 6.0
            padding = Insets(12.0)
        }
        val qtyFields = mutableListOf<Triple<OfflineSaleItemV1, TextField, BigDecimal>>()
        payload.items.forEachIndexed { idx, line ->
            val maxQty = parseDecimal(line.quantity)
            rowDialog.add(Label("${line.description} (máx. $maxQty)"), 0, idx)
            // Every field starts at "0", so items the operator leaves alone are skipped, not
            // returned.
            val tf = TextField("0")
            rowDialog.add(tf, 1, idx)
            qtyFields += Triple(line, tf, maxQty)
        }
        val dialog = Dialog<ButtonType>().apply {
            title = "Devolução parcial"
            headerText = "Venda #${payload.offlineSaleSequence} — informe a quantidade devolvida por item"
            dialogPane.content = rowDialog
            dialogPane.buttonTypes += listOf(ButtonType.OK, ButtonType.CANCEL)
        }
        // Any result other than OK, including closing the window, aborts before anything is
        // checked.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return

        val chosen = mutableListOf<SaleItem>()
        // Each entry is parsed with parseDecimal and compared to its line's maximum. The
        // comparison uses compareTo, so scale does not matter. For example, with a maximum of 3,
        // "2,5" keeps 2.5, "4" stops the whole return with an error, and "abc" parses to zero and
        // the line is skipped without a message. One over-limit line cancels the operation; the
        // other lines are not recorded alone.
        for ((line, tf, maxQty) in qtyFields) {
            val requested = parseDecimal(tf.text.trim()).stripTrailingZeros()
            if (requested.signum() <= 0) continue
            if (requested > maxQty) {
                alert(Alert.AlertType.ERROR, "Quantidade inválida para ${line.description}: máximo $maxQty.")
                return
            }
            chosen += SaleItem(
                productId = line.productId,
                description = line.description,
                quantity = requested,
                unitPrice = parseDecimal(line.unitPrice),
            )
        }
        // Reached when every field was zero, negative or unreadable.
        if (chosen.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Informe ao menos um item com quantidade maior que zero.")
            return
        }

        // The reason is asked only after quantities pass validation, so an invalid entry never
        // costs the operator the typed reason.
        val reason = TextInputDialog("Devolução parcial").apply {
            title = "Motivo"
            headerText = "Venda #${payload.offlineSaleSequence}"
            contentText = "Motivo:"
        }.showAndWait().orElse("").trim()
        if (reason.isEmpty()) return

        val (legalReason, channel) = pickLegalReturnContext()

        val fiscalChoice = promptFiscalNfceRelease(
            title = "Devolução parcial e NFC-e",
            explanation =
                "Se a venda já tiver NFC-e autorizada no servidor após a sincronização, " +
                    "escolha como liberar a devolução no ERP.",
        )
        if (fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL &&
            fiscalChoice.sefazJustificativa.length < 15
        ) {
            alert(Alert.AlertType.WARNING, "Justificativa SEFAZ deve ter ao menos 15 caracteres.")
            return
        }
        if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE &&
            fiscalChoice.devolucaoNfeId <= 0L
        ) {
            alert(Alert.AlertType.WARNING, "Informe o ID numérico da NF-e de devolução no Fiscal2026.")
            return
        }

        val ret = ProductReturn(
            originalSaleId = payload.offlineSaleId,
            items = chosen,
            reason = reason,
            legalReason = legalReason,
            saleChannel = channel,
            cancelNfceInSefaz = fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL,
            sefazCancelJustificativa = fiscalChoice.sefazJustificativa,
            devolucaoNfeId = if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE) {
                fiscalChoice.devolucaoNfeId
            } else {
                0L
            },
        )
        PdvOfflineAppContext.posService.createReturn(ret)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Devolução parcial registrada e enviada para sincronização.")
        loadHistory()
    }

    /**
     * Records an exchange as two operations, a full return of the original sale and then a link to
     * a new sale chosen from local sale.created events. The new sale must already exist in the
     * outbox, because the option list is built from it and skips the original sale.
     */
    private fun handleExchange(item: OutboxEventFull) {
        val originalSale = try {
            histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
        } catch (ex: Exception) {
            alert(Alert.AlertType.ERROR, "Não foi possível ler a venda original: ${ex.message}")
            return
        }

        val newSaleOptions = loadRecentSaleOptions(excludeOfflineSaleId = originalSale.offlineSaleId)
        if (newSaleOptions.isEmpty()) {
            alert(
                Alert.AlertType.WARNING,
                "Nenhuma nova venda encontrada para vincular a troca. Finalize a nova venda e tente novamente.",
            )
            return
        }

        // The first option is preselected. Dismissing the dialog cancels the exchange before
        // anything is recorded.
        val newSaleId = ChoiceDialog(newSaleOptions.first(), newSaleOptions).apply {
            title = "Registrar troca"
            headerText = "Selecione a nova venda (itens de saída)"
            contentText = "Nova venda:"
        }.showAndWait().orElse(null) ?: return

        val reason = TextInputDialog("Troca de produtos").apply {
            title = "Registrar troca"
            headerText = "Venda original #${originalSale.offlineSaleSequence}"
            contentText = "Motivo da troca:"
        }.showAndWait().orElse("").trim()
        if (reason.isEmpty()) return

        val originalItems = originalSale.items.map {
            SaleItem(
                productId = it.productId,
                description = it.description,
                quantity = parseDecimal(it.quantity),
                unitPrice = parseDecimal(it.unitPrice),
            )
        }
        val (legalReason, channel) = pickLegalReturnContext()

        val fiscalChoice = promptFiscalNfceRelease(
            title = "Troca / devolução e NFC-e",
            explanation =
                "Se a venda original já tiver NFC-e autorizada no servidor após a sincronização, " +
                    "escolha como liberar a devolução no ERP.",
        )
        if (fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL &&
            fiscalChoice.sefazJustificativa.length < 15
        ) {
            alert(Alert.AlertType.WARNING, "Justificativa SEFAZ deve ter ao menos 15 caracteres.")
            return
        }
        if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE &&
            fiscalChoice.devolucaoNfeId <= 0L
        ) {
            alert(Alert.AlertType.WARNING, "Informe o ID numérico da NF-e de devolução no Fiscal2026.")
            return
        }

        // Like the total return, this return covers every original item at full quantity. The
        // exchange is then built from originalReturn.id, read after createReturn, so the link
        // points at the id this return object carries.
        val originalReturn = ProductReturn(
            originalSaleId = originalSale.offlineSaleId,
            items = originalItems,
            reason = reason,
            legalReason = legalReason,
            saleChannel = channel,
            cancelNfceInSefaz = fiscalChoice.mode == FiscalNfceReleaseMode.SEFAZ_CANCEL,
            sefazCancelJustificativa = fiscalChoice.sefazJustificativa,
            devolucaoNfeId = if (fiscalChoice.mode == FiscalNfceReleaseMode.DEVOLUCAO_NFE) {
                fiscalChoice.devolucaoNfeId
            } else {
                0L
            },
        )
        PdvOfflineAppContext.posService.createReturn(originalReturn)

        // Recovers the sale id from the option label. For example, "Venda #7 - ID: abc" becomes
        // "abc". A label without "ID: " is used whole, because substringAfter returns the whole
        // string when the delimiter is missing. A label that ends right after "ID: " also falls
        // back to the whole trimmed label.
        val newSaleIdOnly = newSaleId.substringAfter("ID: ").trim().ifEmpty { newSaleId.trim() }
        val exchange = ProductExchange(
            returnOperationId = originalReturn.id,
            newSaleId = newSaleIdOnly,
            originalOfflineSaleId = originalSale.offlineSaleId,
        )
        PdvOfflineAppContext.posService.createExchange(exchange)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(
            Alert.AlertType.INFORMATION,
            "Troca registrada (devolução + vínculo com nova venda) e enviada para sincronização.",
        )
        loadHistory()
    }

    /**
     * Copies the sale's customer, warehouse, seller and items into a quotation with no fiscal
     * document.
     */
    private fun handleCreateQuotation(item: OutboxEventFull) {
        val sale = try {
            histJson.decodeFromString(OfflineSalePayloadV1.serializer(), item.payloadJson)
        } catch (ex: Exception) {
            alert(Alert.AlertType.ERROR, "Não foi possível ler a venda para gerar orçamento: ${ex.message}")
            return
        }

        // Dismissing the note dialog or leaving the field blank gives a null note. Neither one
        // aborts, so the quotation is always created once the sale decodes.
        val note = TextInputDialog("Orçamento gerado no PDV Offline").apply {
            title = "Gerar orçamento (sem fiscal)"
            headerText = "Venda #${sale.offlineSaleSequence}"
            contentText = "Observação do orçamento:"
        }.showAndWait().orElse("").trim().ifEmpty { null }

        val quotation = Quotation(
            customerId = sale.customerId,
            warehouseId = sale.warehouseId,
            sellerId = sale.sellerId,
            items = sale.items.map {
                SaleItem(
                    productId = it.productId,
                    description = it.description,
                    quantity = parseDecimal(it.quantity),
                    unitPrice = parseDecimal(it.unitPrice),
                )
            },
            note = note,
        )
        PdvOfflineAppContext.posService.createQuotation(quotation)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Orçamento gerado com sucesso (sem fiscal) e enviado para sincronização.")
        loadHistory()
    }

    /**
     * The button is disabled and relabelled while the sync runs, and is restored on the FX thread
     * after both success and failure. A successful sync reloads the history, and that reload may
     * disable the button again if a row still shows an expired token.
     */
    private fun handleSyncNow() {
        val engine = PdvOfflineAppContext.syncEngineOrNull()
        if (engine == null) {
            alert(Alert.AlertType.WARNING, "Motor de sincronização não está ativo. Faça login/sincronização primeiro.")
            return
        }
        syncNowBtn.isDisable = true
        val oldText = syncNowBtn.text
        syncNowBtn.text = "Sincronizando..."
        Thread {
            var err: String? = null
            try {
                engine.syncNow()
            } catch (ex: Exception) {
                err = ex.message ?: ex.javaClass.simpleName
            }
            Platform.runLater {
                syncNowBtn.isDisable = false
                syncNowBtn.text = oldText
                if (err == null) {
                    loadHistory()
                    alert(Alert.AlertType.INFORMATION, "Sincronização executada com sucesso.")
                } else {
                    alert(Alert.AlertType.ERROR, "Falha ao sincronizar agora: $err")
                }
            }
        }.start()
    }

    /**
     * Works from any selected event that resolves to a sale.created event. It prints that sale's
     * payload, and the NFC-e snapshot is looked up by the sale event's id, not by the selected
     * event's id. Unlike handleReprint, the mode is fixed by the button, so only the layout can be
     * asked.
     */
    private fun handleQuickReprint(mode: ReceiptPrintMode) {
        val item = listView.selectionModel.selectedItem
        val saleEvent = resolveSaleCreatedEvent(item) ?: run {
            alert(Alert.AlertType.WARNING, "Selecione uma venda (ou evento ligado à venda) para reimprimir.")
            return
        }
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        if (snap == null) {
            alert(Alert.AlertType.WARNING, "Configuração do ERP ainda não disponível. Sincronize primeiro.")
            return
        }

        val nonFiscalLayout = if (mode == ReceiptPrintMode.NAO_FISCAL) {
            ChoiceDialog(NonFiscalReceiptLayout.DETALHADO, NonFiscalReceiptLayout.entries).apply {
                title = "Layout do cupom não fiscal"
                headerText = "Escolha o formato do comprovante"
                contentText = "Layout:"
            }.showAndWait().orElse(NonFiscalReceiptLayout.DETALHADO)
        } else NonFiscalReceiptLayout.DETALHADO

        Thread {
            try {
                val payload = histJson.decodeFromString(OfflineSalePayloadV1.serializer(), saleEvent.payloadJson)
                val nfceSnap = if (mode == ReceiptPrintMode.FISCAL_NFCE_M65) {
                    PdvOfflineAppContext.localStore.getNfceSnapshotByEventId(saleEvent.eventId)
                } else {
                    null
                }
                val msg = ReceiptPrinter.printSaleReceipt(payload, snap, mode, nonFiscalLayout, nfceSnap)
                Platform.runLater { alert(Alert.AlertType.INFORMATION, msg) }
            } catch (ex: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Erro ao reimprimir: ${ex.message ?: ex.javaClass.simpleName}")
                }
            }
        }.start()
    }

    /**
     * Emission is a two-step server exchange run on a worker thread. First the sale event must be
     * imported on the ERP with a positive POS id; only then is emitNfceForPos called for that id.
     * The button stays disabled and relabelled until one of the three runLater outcomes restores
     * it.
     */
    private fun handleEmitNfceNow() {
        val item = listView.selectionModel.selectedItem
        val saleEvent = resolveSaleCreatedEvent(item) ?: run {
            alert(Alert.AlertType.WARNING, "Selecione uma venda para emitir NFC-e.")
            return
        }
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            alert(Alert.AlertType.WARNING, "Sessao ERP indisponivel. Faça login/sincronização primeiro.")
            return
        }
        emitNfceBtn.isDisable = true
        val oldText = emitNfceBtn.text
        emitNfceBtn.text = "Emitindo..."
        Thread {
            val engine = PdvOfflineAppContext.requireSyncEngine()
            val importWait = NfceSaleImportWait.waitForImportedPosId(client, engine, saleEvent.eventId)
            // An import failure is reported with the server's error when one is given, and nothing
            // is emitted.
            if (importWait.importFailed) {
                Platform.runLater {
                    emitNfceBtn.text = oldText
                    emitNfceBtn.isDisable = false
                    alert(Alert.AlertType.ERROR, importWait.importError ?: "Importacao falhou no ERP.")
                }
                return@Thread
            }
            val posId = importWait.importedPosId
            // A zero or negative id means the sale has no imported POS record yet, so emission is
            // skipped and the operator is told to sync.
            if (posId <= 0) {
                Platform.runLater {
                    emitNfceBtn.text = oldText
                    emitNfceBtn.isDisable = false
                    alert(
                        Alert.AlertType.WARNING,
                        "Venda ainda nao importada no ERP. Sincronize e tente novamente.",
                    )
                }
                return@Thread
            }
            val emit = client.emitNfceForPos(posId, saleEvent.eventId)
            Platform.runLater {
                emitNfceBtn.text = oldText
                emitNfceBtn.isDisable = false
                when (emit) {
                    is EmitNfceForPosResult.Success -> {
                        // Only digits are kept from the access key. The local snapshot is saved
                        // only when exactly 44 digits remain, so a missing or short key is shown
                        // nowhere and stores nothing. A missing nfceId is stored as 0.
                        val ch = emit.chaveAcesso.orEmpty().filter { it.isDigit() }
                        if (ch.length == 44) {
                            PdvOfflineAppContext.localStore.upsertNfceSnapshot(
                                NfceLocalSnapshot(
                                    eventId = saleEvent.eventId,
                                    importedPosId = posId,
                                    nfceId = emit.nfceId ?: 0,
                                    chaveAcesso = ch,
                                    numero = emit.numero.orEmpty(),
                                    serie = emit.serie.orEmpty(),
                                    protocolo = emit.protocolo.orEmpty(),
                                    qrcodeUrl = emit.qrcodeUrl.orEmpty(),
                                    danfcePdfUrl = emit.danfcePdfUrl.orEmpty(),
                                ),
                            )
                        }
                        val extraLines = buildString {
                            if (emit.nfceId != null) {
                                append("\nNFC-e ID: ").append(emit.nfceId.toInt())
                            }
                            if (ch.length == 44) {
                                append("\nChave: ").append(ch)
                            }
                            // skipped marks a success that performed no new action on the server.
                            // The note is added to the message so the operator knows nothing new
                            // was emitted.
                            if (emit.skipped) {
                                append("\n(Operacao idempotente / sem acao adicional no servidor)")
                            }
                        }
                        alert(
                            Alert.AlertType.INFORMATION,
                            emit.message + extraLines,
                        )
                        // Refreshes the status labels for the resolved sale event, even when the
                        // selected row was a linked cancel, return or exchange event.
                        refreshSelectedEventSyncStatus(saleEvent)
                    }

                    is EmitNfceForPosResult.Failure -> {
                        alert(Alert.AlertType.ERROR, "Falha ao emitir NFC-e: ${emit.reason}")
                    }
                }
            }
        }.start()
    }

    /**
     * Builds "Venda #seq - ID: id" labels from up to 200 sale.created events. Payloads that do not
     * decode and the excluded sale are dropped, and distinct removes repeated labels when one sale
     * appears in several events. The query runs on the calling thread, here the FX thread.
     */
    private fun loadRecentSaleOptions(excludeOfflineSaleId: String): List<String> =
        PdvOfflineAppContext.localStore
            .listRecentOutboxEvents(limit = 200, eventType = "sale.created")
            .mapNotNull { row ->
                try {
                    val p = histJson.decodeFromString(OfflineSalePayloadV1.serializer(), row.payloadJson)
                    if (p.offlineSaleId == excludeOfflineSaleId) null
                    else "Venda #${p.offlineSaleSequence} - ID: ${p.offlineSaleId}"
                } catch (_: Exception) {
                    null
                }
            }
            .distinct()

    /**
     * Blocks until the operator closes the alert, so callers on worker threads wrap it in
     * runLater. The 400-pixel minimum keeps long multi-line messages readable.
     */
    private fun alert(type: Alert.AlertType, msg: String) {
        Alert(type, msg).apply { dialogPane.minWidth = 400.0 }.showAndWait()
    }

    /**
     * Money and quantities go through the same comma-aware parse, so a missing meta value is
     * treated as zero.
     */
    private fun parseMoney(raw: String?): BigDecimal = parseDecimal(raw)

    /**
     * Rounds half up to two places and prints without exponent. For example, 12.345 gives "12.35"
     * and 1E+3 gives "1000.00", always with a dot separator.
     */
    private fun fmt(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * NONE records the operation with no fiscal release. SEFAZ_CANCEL asks for an NFC-e cancel
     * with a justification. DEVOLUCAO_NFE points to a return NF-e by its numeric id.
     */
    private enum class FiscalNfceReleaseMode {
        NONE,
        SEFAZ_CANCEL,
        DEVOLUCAO_NFE,
    }

    /**
     * The defaults mean each mode carries only its own value. A SEFAZ choice has id 0, and the
     * other choices have an empty justification. Callers rely on this when they pass both fields
     * unconditionally.
     */
    private data class FiscalNfceReleaseChoice(
        val mode: FiscalNfceReleaseMode,
        val sefazJustificativa: String = "",
        val devolucaoNfeId: Long = 0L,
    )

    /**
     * Asks for the mode first and then only the field that mode needs. It does not validate
     * anything, so callers must check the justification length and the id. Closing the alert
     * without a button falls back to bNone.
     */
    private fun promptFiscalNfceRelease(title: String, explanation: String): FiscalNfceReleaseChoice {
        val bSefaz = ButtonType("Cancelar NFC-e (SEFAZ)", ButtonBar.ButtonData.OK_DONE)
        val bDevol = ButtonType("NF-e devolução (ID Fiscal2026)", ButtonBar.ButtonData.APPLY)
        val bNone = ButtonType("Sem liberação fiscal", ButtonBar.ButtonData.CANCEL_CLOSE)
        val pick = Alert(Alert.AlertType.CONFIRMATION).apply {
            this.title = title
            headerText = null
            contentText =
                explanation +
                    "\n\n• SEFAZ: justificativa com no mínimo 15 caracteres.\n" +
                    "• Devolução: ID da nota modelo 55, finalidade devolução, com referência à NFC-e desta venda."
            buttonTypes.setAll(bSefaz, bDevol, bNone)
        }.showAndWait().orElse(bNone)
        /**
         * The choice is matched against the ButtonType instances created in this call, so each
         * call builds its own three buttons.
         */
        return when (pick) {
            bSefaz -> {
                // The justification is trimmed, and dismissing this dialog gives an empty text
                // instead of cancelling. The caller's 15-character check then stops the operation.
                val j = TextInputDialog("").apply {
                    this.title = "Justificativa SEFAZ"
                    headerText = "Mínimo 15 caracteres (cancelamento NFC-e modelo 65)"
                    contentText = "Texto:"
                }.showAndWait().orElse("").trim()
                FiscalNfceReleaseChoice(FiscalNfceReleaseMode.SEFAZ_CANCEL, j)
            }
            bDevol -> {
                val idStr = TextInputDialog("").apply {
                    this.title = "ID NF-e devolução"
                    headerText = "Número interno (id) da nota no Fiscal2026"
                    contentText = "ID:"
                }.showAndWait().orElse("").trim()
                // Non-numeric or empty input becomes 0, which callers reject as a missing id.
                val id = idStr.toLongOrNull() ?: 0L
                FiscalNfceReleaseChoice(FiscalNfceReleaseMode.DEVOLUCAO_NFE, devolucaoNfeId = id)
            }
            else -> FiscalNfceReleaseChoice(FiscalNfceReleaseMode.NONE)
        }
    }

    /**
     * Both dialogs offer every enum value, and dismissing either one returns its default, OUTRO or
     * BALCAO. This step can never cancel the calling operation.
     */
    private fun pickLegalReturnContext(): Pair<LegalReturnReason, SaleChannel> {
        val legalReason = ChoiceDialog(LegalReturnReason.OUTRO, LegalReturnReason.values().toList()).apply {
            title = "Motivo legal (classificação)"
            headerText = "CDC / relatórios"
            contentText = "Motivo:"
        }.showAndWait().orElse(LegalReturnReason.OUTRO)

        val channel = ChoiceDialog(SaleChannel.BALCAO, SaleChannel.values().toList()).apply {
            title = "Canal da venda"
            headerText = "Balcão ou à distância"
            contentText = "Canal:"
        }.showAndWait().orElse(SaleChannel.BALCAO)

        return legalReason to channel
    }

    /**
     * When the text contains a comma it is read as Brazilian format: every dot is removed as a
     * thousands separator and the comma becomes the decimal point. For example, "1.234,56" gives
     * 1234.56 and "2,5" gives 2.5. Text without a comma is parsed as-is, so "1234.56" gives
     * 1234.56. Null, blank and unparseable text give zero.
     */
    private fun parseDecimal(raw: String?): BigDecimal {
        val normalized = raw?.trim().orEmpty()
        if (normalized.isEmpty()) return BigDecimal.ZERO
        val canonical = if (normalized.contains(",")) {
            normalized.replace(".", "").replace(",", ".")
        } else {
            normalized
        }
        return canonical.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    /**
     * Instant.parse needs an ISO-8601 timestamp with a zone designator. A local date-time with no
     * "Z" fails, and both that and any other parse error give null here.
     */
    private fun parseInstantSafe(raw: String?): Instant? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        return try {
            Instant.parse(s)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Updates the two status labels right away from the local outbox row. Then, when an ERP client
     * exists, it queries the server import state on a worker thread and adds it to the detail
     * label.
     */
    private fun refreshSelectedEventSyncStatus(item: OutboxEventFull?) {
        if (item == null) {
            selectedSyncStatusLabel.text = "Status da venda selecionada: —"
            selectedSyncDetailLabel.text = "Detalhes de sincronização: —"
            selectedServerState = null
            return
        }

        val typeLabel = eventTypePtLabel(item.eventType)
        val lastErrorBlank = item.lastError.isNullOrBlank()
        val isSuccess = item.synced
        val isPending = !isSuccess && !item.serverStatus.equals("failed", ignoreCase = true) && lastErrorBlank
        // The checks are made in priority order. Synced wins over everything. Then a server status
        // of "failed" or any local error text means error. Only an error-free row with status
        // "server_received" shows as received. For example, server_received with a non-blank
        // lastError shows as an error.
        val statusText = when {
            isSuccess -> "Sincronizada"
            item.serverStatus.equals("failed", ignoreCase = true) -> "Erro na sincronização"
            !lastErrorBlank -> "Erro na sincronização"
            isPending -> if (item.serverStatus.equals("server_received", ignoreCase = true)) {
                "Recebida no ERP (aguardando importação)"
            } else {
                "Pendente de sincronização"
            }
            else -> "Pendente de sincronização"
        }
        selectedSyncStatusLabel.text = "Status da venda selecionada: $statusText ($typeLabel)"
        // The colour follows the same order as the text: green for synced, red for errors, blue
        // for received and amber for pending.
        val statusStyle = when {
            isSuccess -> "-fx-font-size: 11px; -fx-text-fill: #15803d; -fx-font-weight: bold;"
            item.serverStatus.equals("failed", ignoreCase = true) -> "-fx-font-size: 11px; -fx-text-fill: #b91c1c; -fx-font-weight: bold;"
            !lastErrorBlank -> "-fx-font-size: 11px; -fx-text-fill: #b91c1c; -fx-font-weight: bold;"
            else -> if (item.serverStatus.equals("server_received", ignoreCase = true)) {
                "-fx-font-size: 11px; -fx-text-fill: #1d4ed8; -fx-font-weight: bold;"
            } else {
                "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-font-weight: bold;"
            }
        }
        selectedSyncStatusLabel.style = statusStyle

        val localErr = item.lastError?.trim().orEmpty()
        val detail = buildString {
            append("Evento: ${item.eventId}")
            // The number of attempts and the error capped at 220 characters come from the local
            // row, so they show even when the ERP is unreachable.
            append(" · Tentativas: ${item.attempts}")
            if (localErr.isNotEmpty()) {
                append(" · Último erro: ${localErr.take(220)}")
            }
        }
        selectedSyncDetailLabel.text = detail

        // Without a client the pane stays local-only. The server state is cleared, and the labels
        // keep only the local details.
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: run {
            selectedServerState = null
            return
        }
        // Only the first returned state is used, because the query sends a single event id. When
        // that state carries a 44-digit key, the NFC-e snapshot is saved so a later fiscal reprint
        // can find it.
        Thread {
            when (val lookup = client.fetchImportStatuses(listOf(item.eventId))) {
                is SyncImportStatusResult.Success -> {
                    val state = lookup.states.firstOrNull()
                    selectedServerState = state
                    if (state != null) {
                        val ch = state.nfceChaveAcesso.filter { it.isDigit() }
                        if (ch.length == 44) {
                            PdvOfflineAppContext.localStore.upsertNfceSnapshot(
                                NfceLocalSnapshot(
                                    eventId = item.eventId,
                                    importedPosId = state.importedPosId,
                                    nfceId = state.nfceFiscalId,
                                    chaveAcesso = ch,
                                    numero = state.nfceNumero,
                                    serie = state.nfceSerie,
                                    protocolo = state.nfceProtocolo,
                                    qrcodeUrl = state.nfceQrcodeUrl,
                                    danfcePdfUrl = state.nfceDanfcePdfUrl,
                                ),
                            )
                        }
                        val serverDetail = buildString {
                            append("ERP: import_status=${state.importStatus}")
                            if (state.importedPosId > 0) {
                                append(" · pos_id=${state.importedPosId}")
                            }
                            if (state.nfceStatus.isNotBlank()) {
                                append(" · nfce_status=${state.nfceStatus}")
                            }
                            if (state.nfceError.isNotBlank()) {
                                append(" · nfce_error=${state.nfceError.take(120)}")
                            }
                            if (state.nfceChaveAcesso.length == 44) {
                                // Only the first 12 characters of the key are shown, followed by
                                // an ellipsis, to keep the detail line short.
                                append(" · chave=${state.nfceChaveAcesso.take(12)}…")
                            }
                            val localSnap = PdvOfflineAppContext.localStore.getNfceSnapshotByEventId(item.eventId)
                            if (localSnap?.hasChave() == true) {
                                append(" · DANFE local: chave gravada")
                            }
                        }
                        Platform.runLater {
                            val base = selectedSyncDetailLabel.text
                            // The server line replaces the text when it still ends with the
                            // placeholder dash, and otherwise is added on a new line under the
                            // local details.
                            selectedSyncDetailLabel.text = if (base.endsWith("—")) serverDetail else "$base\n$serverDetail"
                        }
                    }
                }

                is SyncImportStatusResult.Failure -> {
                    // A failed lookup clears the server state and leaves the local labels as they
                    // are.
                    selectedServerState = null
                }
            }
        }.start()
    }

    internal fun eventTypePtLabel(raw: String): String = when (raw.trim()) {
        "Todos" -> "Todos"
        "sale.created" -> "Venda criada"
        "sale.canceled" -> "Venda cancelada"
        "sale.returned" -> "Venda devolvida"
        "sale.exchanged" -> "Troca registrada"
        "quotation.created_or_updated" -> "Orçamento criado/atualizado"
        "cashier.shift.opened" -> "Caixa aberto"
        "cashier.shift.closed" -> "Caixa fechado"
        "cashier.movement.created" -> "Movimentação de caixa"
        "cashier.reducao_z.generated" -> "Redução Z gerada"
        else -> raw
    }

    /**
     * Finds the sale.created event behind the given row. A sale.created row is its own answer.
     * Other rows need a sale id from extractSaleIdFromEvent, and then the first of up to 500
     * sale.created events whose offlineSaleId matches is returned. When nothing matches, or the
     * sale is older than those 500 events, the result is null.
     */
    private fun resolveSaleCreatedEvent(item: OutboxEventFull?): OutboxEventFull? {
        if (item == null) return null
        if (item.eventType == "sale.created") return item
        val specificSaleId = extractSaleIdFromEvent(item) ?: return null
        return PdvOfflineAppContext.localStore
            .listRecentOutboxEvents(limit = 500, eventType = "sale.created")
            .firstOrNull { ev ->
                try {
                    val p = histJson.decodeFromString(OfflineSalePayloadV1.serializer(), ev.payloadJson)
                    p.offlineSaleId == specificSaleId
                } catch (_: Exception) {
                    false
                }
            }
    }

    /**
     * Canceled and returned events give offlineSaleId, falling back to saleId. Exchanged events
     * give newSaleId, so an exchange resolves to the new sale, not the original one. Any other
     * type, a blank id or a parse error gives null.
     */
    private fun extractSaleIdFromEvent(item: OutboxEventFull): String? = try {
        val obj = histJson.parseToJsonElement(item.payloadJson).jsonObject
        when (item.eventType) {
            "sale.returned", "sale.canceled" ->
                obj["offlineSaleId"]?.jsonPrimitive?.contentOrNull
                    ?: obj["saleId"]?.jsonPrimitive?.contentOrNull

            "sale.exchanged" ->
                obj["newSaleId"]?.jsonPrimitive?.contentOrNull

            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    /**
     * Sync-meta keys for the cash drawer state. This class only reads them, and their values feed
     * the cash panel, the printed summary and the current-shift filter.
     */
    companion object {
        /**
         * Only the value "1" is read as an open drawer. Any other value or a missing key means
         * closed.
         */
        private const val META_CASH_OPEN = "cash.open"
        /**
         * The value is parsed as an Instant to start the "Turno atual" filter and printed as text
         * in the cash summary.
         */
        private const val META_CASH_OPENED_AT = "cash.opened_at"
        private const val META_CASH_INITIAL = "cash.initial"
        private const val META_CASH_SUPPLIES = "cash.supplies"
        private const val META_CASH_WITHDRAWS = "cash.withdraws"
        private const val META_CASH_SALES = "cash.sales"
        private const val META_CASH_REFUNDS = "cash.refunds"
        private const val META_CASH_CANCELLATIONS = "cash.cancellations"
        private const val META_CASH_LAST_Z_AT = "cash.last_reducao_z_at"
    }
}
