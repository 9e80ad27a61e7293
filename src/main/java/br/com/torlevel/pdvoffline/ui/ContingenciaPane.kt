/*
 * A JavaFX panel that lists contingency NFC-e notes fetched through the ERP sync client and asks
 * it to retransmit them, either the selected rows or a FIFO batch. Each network call runs on a new
 * plain thread, and every change to rows, labels and alerts is posted back with Platform.runLater.
 * The filter key and spinner values are read on the FX thread before that thread starts. After a
 * successful retransmission, and after each sync reported by the listener registered in init, the
 * list is reloaded quietly and load failures there are dropped. Two hint labels show a line from
 * the stored config snapshot and the state of the last local emission.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.fiscal.FiscalLastEmissionEntry
import br.com.torlevel.pdvoffline.sync.ContingenciaPendingResult
import br.com.torlevel.pdvoffline.sync.ContingenciaReprocessResult
import br.com.torlevel.pdvoffline.sync.ContingenciaRow
import br.com.torlevel.pdvoffline.sync.ErpSyncClient

import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.Spinner
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Tela de contingência NFC-e: listar notas mod. 65 pendentes/rejeitadas e retransmitir em lote.
 */
class ContingenciaPane : VBox(10.0) {

    /**
     * The option key is what goes to the server as the filter. The first option is selected so
     * selectedItem is normally set, and each caller still falls back to the "all" key when it is
     * null.
     */
    private val filterCombo = ComboBox<FiltroOpt>().apply {
        items.addAll(
            FiltroOpt("all", "Todas (offline + SVC)"),
            FiltroOpt("offline", "Somente offline"),
            FiltroOpt("svc", "Somente SVC-AN / SVC-RS")
        )
        selectionModel.selectFirst()
    }

    /**
     * The list limit ranges from 5 to 100 with a default of 40. The batch limit ranges from 1 to
     * 50 with a default of 10. Both spinners accept typed input as well as arrow steps.
     */
    private val listLimitSpinner = Spinner<Int>(5, 100, 40).apply { isEditable = true }
    private val reprocLimitSpinner = Spinner<Int>(1, 50, 10).apply { isEditable = true }

    /**
     * This is the backing list shared by the ListView. It is replaced wholesale with setAll, and
     * only inside runLater blocks.
     */
    private val rows = FXCollections.observableArrayList<ContingenciaRow>()
    private val listView = ListView<ContingenciaRow>().apply {
        items = rows
        prefHeight = 320.0
        // Multiple selection lets reprocessSelected send several ids in one request.
        selectionModel.selectionMode = SelectionMode.MULTIPLE
        setCellFactory {
            object : ListCell<ContingenciaRow>() {
                /**
                 * Cells are reused, so empty or null items must clear the text. Without that, a
                 * shrinking list would leave stale note text in the recycled cells.
                 */
                override fun updateItem(item: ContingenciaRow?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = when {
                        empty || item == null -> null
                        else -> item.toString()
                    }
                }
            }
        }
    }

    /**
     * This is the single feedback line. Each action and each quiet reload overwrites it with its
     * own status.
     */
    private val statusLabel = Label("Faca login e use \"Atualizar lista\".").apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #334155;"
    }

    private val configBannerLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #92400e;"
    }

    private val lastLocalHintLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #1e40af;"
    }

    init {
        padding = Insets(12.0)

        children.addAll(
            Label("Contingencia NFC-e (SEFAZ)").apply {
                style = "-fx-font-size: 16px; -fx-font-weight: bold;"
            },
            Label(
                "Mesma fila do monitor Fiscal 2026: notas modelo 65 pendentes ou rejeitadas, emitidas em contingencia. " +
                    "A cada ciclo de sincronizacao com sucesso, o PDV pode retransmitir automaticamente um lote (limite " +
                    "nas Configuracoes do modulo Pos > PDV Offline). Selecione linhas e retransmita, ou use o lote FIFO sem selecao."
            ).apply {
                isWrapText = true
                style = "-fx-text-fill: #475569; -fx-font-size: 11px;"
            },
            configBannerLabel,
            lastLocalHintLabel,
            HBox(10.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    Label("Filtro:"),
                    filterCombo,
                    Label("Max. linhas:"),
                    listLimitSpinner,
                    Button("Atualizar lista").apply { setOnAction { refreshList() } }
                )
            },
            listView.apply { VBox.setVgrow(this, Priority.ALWAYS) },
            HBox(10.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    Label("Limite lote:"),
                    reprocLimitSpinner,
                    Button("Retransmitir selecionadas").apply { setOnAction { reprocessSelected() } },
                    Button("Retransmitir lote (FIFO)").apply { setOnAction { reprocessFifo() } }
                )
            },
            statusLabel
        )

        // The runLater wrapper moves the listener work onto the FX thread, whichever thread fires
        // the listener. The banner is re-read because a sync may have stored a new config
        // snapshot.
        PdvOfflineAppContext.addPostSyncListener {
            Platform.runLater {
                refreshConfigBanner()
                refreshListQuiet()
            }
        }
        PdvOfflineAppContext.addFiscalEmissionListener { e ->
            Platform.runLater { refreshLastLocalHint(e) }
        }
        // Initial state at construction. The last-emission hint is loaded only under the same
        // isLocalStoreInitialized guard that refreshConfigBanner applies.
        refreshConfigBanner()
        if (PdvOfflineAppContext.isLocalStoreInitialized) {
            refreshLastLocalHint(PdvOfflineAppContext.fiscalLastEmissionStore.loadLatest())
        }
    }

    private fun refreshConfigBanner() {
        if (!PdvOfflineAppContext.isLocalStoreInitialized) {
            configBannerLabel.text = ""
            return
        }
        // A missing or unparsable snapshot gives a null snap, and the banner is then blanked.
        val snapRaw = PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot")
        val snap = PdvConfigSnapshot.fromJsonOrNull(snapRaw)
        configBannerLabel.text = snap?.contingenciaLine() ?: ""
    }

    private fun refreshLastLocalHint(e: FiscalLastEmissionEntry?) {
        if (e == null) {
            lastLocalHintLabel.text = ""
            return
        }
        // The pending case wins when both flags apply. With contingencyPending=true and nfceId=17,
        // the offline message names #17. With success=false, pending=false and nfceId=17, the
        // failure message shows. With nfceId=0 or a successful non-pending entry, the label is
        // cleared.
        if (e.contingencyPending || !e.success) {
            lastLocalHintLabel.text = when {
                e.contingencyPending && e.nfceId > 0 ->
                    "Ultima venda local: NFC-e #${e.nfceId} em contingencia offline. " +
                        "Selecione na lista (filtro offline) e retransmita."
                !e.success && e.nfceId > 0 ->
                    "Ultima emissao local falhou (nfce #${e.nfceId}). Verifique se a nota entrou na fila apos sync."
                else -> ""
            }
        } else {
            lastLocalHintLabel.text = ""
        }
    }

    private fun client(): ErpSyncClient? = PdvOfflineAppContext.erpSyncClientOrNull()

    /**
     * This is the user-triggered load. With no client it warns and returns before touching the
     * status label. A failure both sets the label and raises an error alert.
     */
    private fun refreshList() {
        val c = client() ?: run {
            alert(Alert.AlertType.WARNING, "Sessao nao disponivel. Entre no PDV novamente.")
            return
        }
        // The fallback option has an empty label, but only its "all" key is used.
        val f = filterCombo.selectionModel.selectedItem ?: FiltroOpt("all", "")
        val lim = listLimitSpinner.value
        statusLabel.text = "Carregando..."
        Thread {
            when (val r = c.fetchContingenciaPending(f.key, lim)) {
                is ContingenciaPendingResult.Success -> {
                    Platform.runLater {
                        rows.setAll(r.rows)
                        statusLabel.text = "Lista: ${r.rows.size} nota(s) pendente(s) neste filtro."
                    }
                }
                is ContingenciaPendingResult.Failure -> {
                    Platform.runLater {
                        statusLabel.text = "Erro: ${r.reason}"
                        alert(Alert.AlertType.ERROR, r.reason)
                    }
                }
            }
        }.start()
    }

    private fun reprocessSelected() {
        val c = client() ?: run {
            alert(Alert.AlertType.WARNING, "Sessao nao disponivel.")
            return
        }
        // The selection is copied on the FX thread, so the worker thread never reads the live
        // selection list.
        val sel = listView.selectionModel.selectedItems.toList()
        if (sel.isEmpty()) {
            alert(Alert.AlertType.INFORMATION, "Selecione ao menos uma nota na lista ou use \"Retransmitir lote (FIFO)\".")
            return
        }
        val f = filterCombo.selectionModel.selectedItem ?: FiltroOpt("all", "")
        statusLabel.text = "Retransmitindo ${sel.size} nota(s)..."
        Thread {
            val ids = sel.map { it.id }
            // The limit sent equals the number of selected ids, clamped to 1..50. For example, 3
            // rows send limit 3, and 60 rows send limit 50 while all 60 ids are still passed.
            when (val r = c.reprocessContingencia(f.key, ids.size.coerceIn(1, 50), ids)) {
                is ContingenciaReprocessResult.Success -> {
                    Platform.runLater {
                        statusLabel.text = r.message
                        alert(Alert.AlertType.INFORMATION, r.message)
                        // The list is reloaded so that the retransmitted notes' new state replaces
                        // the old rows.
                        refreshListQuiet()
                    }
                }
                is ContingenciaReprocessResult.Failure -> {
                    Platform.runLater {
                        statusLabel.text = "Erro: ${r.reason}"
                        alert(Alert.AlertType.ERROR, r.reason)
                    }
                }
            }
        }.start()
    }

    private fun reprocessFifo() {
        val c = client() ?: run {
            alert(Alert.AlertType.WARNING, "Sessao nao disponivel.")
            return
        }
        val f = filterCombo.selectionModel.selectedItem ?: FiltroOpt("all", "")
        val lim = reprocLimitSpinner.value
        statusLabel.text = "Retransmitindo ate $lim nota(s) (FIFO)..."
        Thread {
            // Passing null ids means no explicit selection. The request carries only the filter
            // key and the batch limit from the spinner.
            when (val r = c.reprocessContingencia(f.key, lim, null)) {
                is ContingenciaReprocessResult.Success -> {
                    Platform.runLater {
                        statusLabel.text = r.message
                        alert(Alert.AlertType.INFORMATION, r.message)
                        refreshListQuiet()
                    }
                }
                is ContingenciaReprocessResult.Failure -> {
                    Platform.runLater {
                        statusLabel.text = "Erro: ${r.reason}"
                        alert(Alert.AlertType.ERROR, r.reason)
                    }
                }
            }
        }.start()
    }

    /**
     * This is the silent variant used after retransmission and after sync. It does nothing without
     * a client, shows no "Carregando..." text, and leaves rows untouched on failure.
     */
    private fun refreshListQuiet() {
        val c = client() ?: return
        val f = filterCombo.selectionModel.selectedItem ?: FiltroOpt("all", "")
        val lim = listLimitSpinner.value
        Thread {
            when (val r = c.fetchContingenciaPending(f.key, lim)) {
                is ContingenciaPendingResult.Success ->
                    Platform.runLater {
                        rows.setAll(r.rows)
                        statusLabel.text = "Lista atualizada: ${r.rows.size} nota(s) neste filtro."
                    }
                is ContingenciaPendingResult.Failure -> { /* falha ignorada na atualização silenciosa */ }
            }
        }.start()
    }

    /**
     * The alert is always posted through runLater, so workers can call it directly. When called on
     * the FX thread, the dialog opens in a later pulse rather than blocking the caller. A null
     * headerText removes the header area.
     */
    private fun alert(type: Alert.AlertType, msg: String) {
        Platform.runLater {
            Alert(type, msg).apply {
                title = "Contingencia NFC-e"
                headerText = null
                showAndWait()
            }
        }
    }
}
