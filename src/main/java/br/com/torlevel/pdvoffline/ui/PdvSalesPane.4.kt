package br.com.torlevel.pdvoffline.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

class PdvSalesPane : BorderPane() {
    private var isCheckoutConfigLoading: Boolean = false

    private val operationModeCombo = ComboBox<String>()
    private val cartLines: ObservableList<CartLine> = FXCollections.observableArrayList()

    private val footerItemsLabel = Label()
    private val footerDiscountLabel = Label()
    private val footerAdditionLabel = Label()
    private val footerTraceabilityPendingLabel = Label()
    private val footerGrandTotalLabel = Label()

    private val statusTimeLabel = Label()
    private val statusRepresentadaLabel = Label()
    private val statusBar = HBox()

    private val representadaSaleCombo = ComboBox<RepresentadaConfigOption>()
    private val representanteSaleCombo = ComboBox<RepresentanteOption>()
    private val discountField = TextField()
    private val pedidoDiscountField = TextField()
    private val paymentRemainLabel = Label()

    private val syncTopProgress = ProgressBar(0.0)
    private val syncTopLabel = Label("Sincronizando: verificando conectividade...")
    private val syncTopReauthBtn = Button("Fazer login")

    private val customerCombo = ComboBox<NamedOption>()
    private val warehouseCombo = ComboBox<NamedOption>()
    private val openQuotationBtn = Button()

    private val statusErpLabel = Label("ERP: ")
    private val statusUserLabel = Label("Usuario: -")
    private val statusSyncLabel = Label("Última sync: -")
    private val statusHealthLabel = Label("Saude: -")
    private val saleStateBadge = Label("")

    /** Set once the initial background config sync has been started. */
    private var initialConfigSyncRequested = false

    private val fallbackProductImage: Image by lazy {
        WritableImage(1, 1)
    }

    /** Disables the checkout inputs while the checkout config is loading. */
    private fun setCheckoutConfigLoadingState(loading: Boolean) {
        isCheckoutConfigLoading = loading
        customerCombo.isDisable = loading
        warehouseCombo.isDisable = loading
        representadaSaleCombo.isDisable = loading
        representanteSaleCombo.isDisable = loading
        discountField.isDisable = loading
        pedidoDiscountField.isDisable = loading
        operationModeCombo.isDisable = loading
        openQuotationBtn.isDisable = loading
        // While loading, the remaining-payment text is cleared instead of being computed from
        // checkout data that is incomplete.
        if (loading) paymentRemainLabel.text = ""
        else updatePaymentRemainLabel()
        // The banner is refreshed last because it sets the same disable flags again and also
        // accounts for token expiry.
        updateTopSyncBanner()
    }

    private fun isTokenExpiredError(raw: String?): Boolean {
        // A null or blank error means the token has not expired. Otherwise the message must
        // contain both a 401/unauthorized marker and an expiry or jwt marker, ignoring case.
        val m = raw?.trim()?.lowercase().orEmpty()
        if (m.isBlank()) return false
        return (m.contains("401") || m.contains("unauthorized")) &&
            (m.contains("token has expired") || m.contains("token expir") || m.contains("jwt"))
    }

    private fun updateTopSyncBanner() {
        val state = SyncUiState.snapshot()
        val tokenExpired = isTokenExpiredError(state.lastError)
        // Any non-blank last error keeps the banner visible, so the bar stays shown until the sync
        // state clears the error, not only while work is running.
        val isLoading = isCheckoutConfigLoading || state.busy || !state.lastError.isNullOrBlank()
        syncTopProgress.isVisible = isLoading
        syncTopProgress.isManaged = isLoading
        syncTopLabel.isVisible = isLoading
        syncTopLabel.isManaged = isLoading
        syncTopReauthBtn.isVisible = tokenExpired
        syncTopReauthBtn.isManaged = tokenExpired
        refreshFinalizeButtonState()
        // These disable flags overwrite what setCheckoutConfigLoadingState set, so an expired
        // token keeps the checkout inputs locked even after loading ends.
        openQuotationBtn.isDisable = isCheckoutConfigLoading || tokenExpired
        customerCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        warehouseCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        representadaSaleCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        representanteSaleCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        operationModeCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        discountField.isDisable = isCheckoutConfigLoading || tokenExpired
        pedidoDiscountField.isDisable = isCheckoutConfigLoading || tokenExpired
        // The enable/disable state above is applied on every call; only the banner text and
        // progress depend on being visible.
        if (!isLoading) return

        val phase = state.phaseTitle.trim().ifEmpty { "Sincronizando" }
        val detail = state.phaseDetail.trim().ifEmpty { "Aguardando dados do checkout..." }
        if (state.progressIndeterminate) {
            // A negative progress puts the bar into indeterminate mode, so no percentage is shown
            // and the token-expired message is not used on this path.
            syncTopProgress.progress = -1.0
            syncTopLabel.text = "$phase: $detail"
        } else {
            // Clamping first keeps the label between 0 and 100 even if the snapshot reports a
            // value outside 0..1; e.g. 0.456 shows as 45% because toInt truncates.
            val pct = (state.progress.coerceIn(0.0, 1.0) * 100.0).toInt()
            syncTopProgress.progress = state.progress.coerceIn(0.0, 1.0)
            syncTopLabel.text = if (tokenExpired) {
                "Sessão ERP expirada (HTTP 401). Faça login novamente para voltar a vender/sincronizar."
            } else {
                "$phase ($pct%): $detail"
            }
        }
    }

    private fun requestInitialConfigSyncIfNeeded() {
        // The flag is set before the thread starts, so repeated calls start at most one initial
        // sync, even when that sync fails.
        if (initialConfigSyncRequested) return
        initialConfigSyncRequested = true
        Thread {
            try {
                PdvOfflineAppContext.requireSyncEngine().syncNow()
            } catch (_: Exception) {
                // Best effort; failures are ignored.
            }
        }.apply {
            name = "pdv-initial-config-sync"
            // As a daemon thread it cannot keep the JVM running at exit. Exceptions are swallowed
            // here, so a failure appears only through the sync state.
            isDaemon = true
        }.start()
    }

    private fun buildFooterSummaryRow(): VBox {
        listOf(footerItemsLabel, footerDiscountLabel, footerAdditionLabel).forEach {
            it.style = "-fx-font-size: 11px; -fx-text-fill: #334155;"
        }
        footerGrandTotalLabel.maxWidth = Double.MAX_VALUE
        footerGrandTotalLabel.isWrapText = false
        return VBox(4.0).apply {
            padding = Insets(4.0, 0.0, 2.0, 0.0)
            styleClass.add("pdv-footer-summary")
            children.add(
                HBox(10.0).apply {
                    alignment = Pos.CENTER_LEFT
                    children.addAll(footerItemsLabel, footerDiscountLabel, footerAdditionLabel, footerTraceabilityPendingLabel)
                },
            )
            children.add(
                HBox().apply {
                    alignment = Pos.CENTER_RIGHT
                    children.add(footerGrandTotalLabel)
                },
            )
        }
    }

    private fun buildStatusBar() {
        listOf(statusErpLabel, statusUserLabel, statusSyncLabel, statusHealthLabel).forEach {
            it.style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
        }
        val sep1 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val sep2 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val sep3 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val sep4 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val sep5 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val sep6 = Label(" | ").apply { style = "-fx-text-fill: #cbd5e1;" }
        val brand = Label("PDV Offline — Gestor Easy").apply {
            style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
        }
        statusRepresentadaLabel.style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
        val spacer = Region()
        // The spacer takes the spare width, which pushes the clock label to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS)
        statusTimeLabel.style = "-fx-font-size: 11px; -fx-text-fill: #334155; -fx-font-weight: bold;"
        statusBar.children.addAll(
            brand,
            sep1,
            statusErpLabel,
            sep2,
            statusUserLabel,
            sep3,
            statusSyncLabel,
            sep4,
            saleStateBadge,
            sep5,
            statusHealthLabel,
            sep6,
            statusRepresentadaLabel,
            spacer,
            statusTimeLabel,
        )
        // The details are filled in once during build so the bar is not empty before the first
        // refresh.
        refreshStatusBarDetails()
    }

    private fun updateStatusBarText() {
        // Any failure while reading the base URL or the stored config snapshot falls back to "ERP:
        // —", so the status bar never fails to render.
        statusErpLabel.text = try {
            val base = "ERP: ${PdvOfflineAppContext.erpBaseUrl}"
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            // The fiscal environment suffix is added only when the snapshot says the fiscal
            // feature is available and the short name is not empty.
            val fiscalSuffix = if (snap != null && snap.fiscal2026Available) {
                val env = snap.fiscalAmbienteShort()
                if (env.isEmpty()) "" else " · $env"
            } else {
                ""
            }
            base + fiscalSuffix
        } catch (_: Exception) {
            "ERP: —"
        }
    }

    private fun refreshStatusBarDetails() {
        updateStatusBarText()
        val email = PdvOfflineAppContext.localStore.getSyncMeta("login_last_email").orEmpty().trim()
        val term = PdvOfflineAppContext.terminalDisplayName()
        // Emails longer than 36 characters become 33 characters plus "...", 36 in total.
        val userShort = if (email.length > 36) email.take(33) + "..." else email
        statusUserLabel.text = if (userShort.isNotEmpty()) {
            "Usuario: $userShort · Terminal: $term"
        } else {
            "Usuario: — · Terminal: $term"
        }

        val syncSnap = SyncUiState.snapshot()
        // This also recomputes the banner and the input disable state each time the status bar
        // refreshes.
        updateTopSyncBanner()
        val health = PdvOfflineAppContext.localStore.outboxHealthSnapshot()
        statusHealthLabel.text = "Saude: pend ${health.pending} · erros ${health.failed} · nfce cont ${syncSnap.contingenciaPendingCount}"
        updateSaleStateBadge(syncSnap, health.failed > 0)

        val ended = syncSnap.cycleEndedAtEpochMs
        // A cycle end of 0 or less means no sync has finished, so a dash is shown; otherwise the
        // time is formatted in the system default zone.
        statusSyncLabel.text = if (ended > 0L) {
            val zdt = Instant.ofEpochMilli(ended).atZone(ZoneId.systemDefault())
            "Ultima sync: " + DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(zdt)
        } else {
            "Ultima sync: —"
        }
    }

    private fun updateSaleStateBadge(syncSnap: SyncUiSnapshot, hasOutboxError: Boolean) {
        val (txt, bg, fg) = when {
            // The order of these branches is the priority: a non-empty cart always shows "in
            // progress", even when there are outbox or sync errors.
            cartLines.isNotEmpty() -> Triple("🟡 Em andamento", "#fef3c7", "#92400e")
            hasOutboxError || !syncSnap.lastError.isNullOrBlank() -> Triple("🔴 Com erro", "#fee2e2", "#991b1b")
            syncSnap.contingenciaPendingCount > 0 -> Triple("🟣 Em contingência", "#ede9fe", "#5b21b6")
            // Pending outbox entries with no errors mean the sale is finished locally but not yet
            // sent; the last branch covers an empty outbox.
            PdvOfflineAppContext.localStore.countPendingOutbox() > 0 -> Triple("🟢 Finalizada", "#dcfce7", "#166534")
            else -> Triple("🔵 Enviada para ERP", "#dbeafe", "#1e40af")
        }
        saleStateBadge.text = txt
        saleStateBadge.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 2 8 2 8; -fx-background-color: $bg; -fx-text-fill: $fg; -fx-background-radius: 999;"
    }

    private fun bindConsumidorLabel() {
        fun sync() {
            val selected = customerCombo.selectionModel.selectedItem
            // A null selection counts as consumidor final through the trailing "?: true". The "cf"
            // substring test also matches any customer label that contains those two letters.
            val isCf = selected?.id == 0L || selected?.label?.let {
                it.contains("consumidor final", ignoreCase = true) || it.contains("cf", ignoreCase = true)
                } ?: true
            if (isCf) {
                consumidorLabel.text = "Consumidor Final"
                cpfCnpjField.isVisible = true
                cpfCnpjField.isManaged = true
            } else {
                // Named customers are cut to 32 characters for the label; the CPF/CNPJ field is
                // hidden and takes no layout space.
                consumidorLabel.text = (selected?.label ?: "").take(32)
                cpfCnpjField.isVisible = false
                cpfCnpjField.isManaged = false
            }
        }
        sync()
        // sync() runs once before the listener is added, so the label is correct before the first
        // change in selection.
        customerCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
    }
}
