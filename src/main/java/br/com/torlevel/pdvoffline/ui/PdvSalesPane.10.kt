package br.com.torlevel.pdvoffline.ui

import java.awt.Toolkit
import javafx.animation.PauseTransition
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.Region
import kotlin.Triple
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class PdvSalesPane(
    token: String,
    onTokenInvalid: () -> Unit,
) : BorderPane() {
    private var lastAppliedConfigJson: String? = null

    /** Evita reaplicar a UI de «loading» enquanto o JSON da configuração continua null. */
    private var lastAppliedConfigWasNull: Boolean = false

    /** Evita pedir a sincronização inicial da configuração várias vezes. */
    private var initialConfigSyncRequested: Boolean = false
    private val searchField: TextField
    private val searchAutoDebounce: PauseTransition

    /** Evita duplo disparo do leitor de código de barras (mesmo produto em menos de 250 ms). */
    private var lastScannerProductId: String = ""
    private var lastScannerProductAtMs: Long = 0L
    private val categoryFilterCombo: ComboBox<String>
    private val onlyPositiveStockCheck: CheckBox
    private val catalogRepresentadaHint: Label
    private val productGrid: FlowPane
    private val catalogScroll: ScrollPane
    private val customerCombo: ComboBox<NamedOption>
    private val cashbackBtn: Button

    /** Indica que o combo de depósitos está a ser alterado pelo código, não pelo utilizador. */
    private var warehouseComboProgrammaticUpdate: Boolean = false
    private val warehouseCombo: ComboBox<NamedOption>
    private val representadaSaleCombo: ComboBox<RepresentadaConfigOption>
    private val representanteSaleCombo: ComboBox<RepresentanteOption>

    private var availablePayments: List<PaymentChoice> = emptyList()
    private val pixCheckoutHint: Label
    private val drawerHint: Label
    private val drawerInfoBtn: Button
    private val drawerPulseBtn: Button

    companion object

    private fun refreshConfigFromStore() {
        val rawConfigJson = PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot")
        val snap = PdvConfigSnapshot.fromJsonOrNull(rawConfigJson)
        // The comparison is on the raw JSON string, so a byte-identical snapshot skips the full
        // rebuild. The null and loaded paths keep separate flags, so switching between them always
        // rebuilds once.
        val configUnchanged = rawConfigJson == lastAppliedConfigJson

        if (snap == null) {
            setCheckoutConfigLoadingState(true)
            requestInitialConfigSyncIfNeeded()
            // While the configuration is still missing, repeated refreshes only update the status
            // bar. The loading state and the sync request are still re-issued on every call.
            if (configUnchanged && lastAppliedConfigWasNull) {
                refreshStatusBarDetails()
                return
            }
            lastAppliedConfigWasNull = true
            lastAppliedConfigJson = rawConfigJson
            pixCheckoutHint.isVisible = false
            drawerInfoBtn.isManaged = false
            drawerInfoBtn.isVisible = false
            drawerPulseBtn.isVisible = false
            availablePayments = defaultPaymentChoices()
            ensurePaymentRowsInitialized()
            refreshPaymentCombosOnly()
            syncPaymentAmountsIfSingleRow()
            refreshPixCheckoutHint()
            refreshCategoryFilterCombo()
            rebuildPaymentChipsRow()
            refreshCreditInstallmentCapsAllRows()
            refreshCreditDetailsPanel()
            representadaSaleCombo.items.setAll(RepresentadaConfigOption("0", "Selecione uma representada...", ""))
            representadaSaleCombo.selectionModel.selectFirst()
            representanteSaleCombo.items.clear()
            runSearch()
            refreshStatusBarDetails()
            return
        }

        // Clearing this lets a later loss of the snapshot request an initial sync again.
        initialConfigSyncRequested = false
        setCheckoutConfigLoadingState(false)
        if (configUnchanged && !lastAppliedConfigWasNull) {
            refreshStatusBarDetails()
            return
        }
        lastAppliedConfigWasNull = false
        lastAppliedConfigJson = rawConfigJson

        // Selections are captured before any combo is repopulated, because setAll clears or
        // replaces the current selection. The warehouse falls back to the persisted id when
        // nothing is selected yet.
        val prevCustomerId = customerCombo.selectionModel.selectedItem?.id
        val prevWarehouseId = warehouseCombo.selectionModel.selectedItem?.id
            ?: PdvOfflineAppContext.localStore.getSyncMeta("pdv_selected_warehouse_id")
        val prevRepresentadaId = representadaSaleCombo.selectionModel.selectedItem?.id
        val prevRepresentanteId = representanteSaleCombo.selectionModel.selectedItem?.id
        if (snap.cashDrawerMode != "none") {
            drawerHint.text = "Gaveta: modo ${snap.cashDrawerMode}. ${snap.cashDrawerHelp}"
            drawerInfoBtn.tooltip = Tooltip(drawerHint.text.trim())
            drawerInfoBtn.isManaged = true
            drawerInfoBtn.isVisible = true
            drawerPulseBtn.isVisible = true
        } else {
            drawerHint.text = ""
            drawerInfoBtn.isManaged = false
            drawerInfoBtn.isVisible = false
            drawerPulseBtn.isVisible = false
        }
        refreshCustomerOptions(snap.customers, prevCustomerId)
        warehouseCombo.items.setAll(snap.warehouses)
        if (snap.warehouses.isNotEmpty()) {
            // The flag marks this selection as programmatic, so the warehouse listener does not
            // treat it as a user choice. It is reset right after, in both branches.
            warehouseComboProgrammaticUpdate = true
            selectNamedOptionByIdOrFirst(warehouseCombo, prevWarehouseId)
            warehouseComboProgrammaticUpdate = false
            warehouseCombo.isDisable = false
            warehouseCombo.selectionModel.selectedItem?.id?.let { persistSelectedWarehouseQuiet(it) }
        } else {
            warehouseComboProgrammaticUpdate = true
            // A placeholder with an empty id keeps the combo non-empty, and the combo is disabled.
            // The placeholder is not persisted as the selected warehouse.
            warehouseCombo.items.setAll(listOf(NamedOption("", "Nenhum depósito cadastrado")))
            warehouseCombo.selectionModel.selectFirst()
            warehouseComboProgrammaticUpdate = false
            warehouseCombo.isDisable = true
        }
        refreshCategoryFilterCombo()
        representadaSaleCombo.items.setAll(
            if (snap.representadas.size == 1 && snap.representadas.first().isCompanyFallback) {
                snap.representadas
            } else {
                listOf(RepresentadaConfigOption("0", "Selecione uma representada...", "")) + snap.representadas
            },
        )
        selectRepresentadaOptionByIdOrFirst(representadaSaleCombo, prevRepresentadaId)
        // This runs after the representada selection is restored, because the representante list
        // is filtered by the selected representada.
        refreshRepresentantesCombo(prevRepresentanteId)
        // The search runs after the representada is set, because the catalog filter reads that
        // selection.
        runSearch()
        // When the snapshot lists payment labels they replace the defaults entirely, and the
        // cashback choice is added only in the fallback path.
        availablePayments = if (snap.paymentMethodLabels.isNotEmpty()) {
            snap.paymentMethodLabels.entries.map { PaymentChoice(it.key, it.value) }
        } else {
            val base = defaultPaymentChoices()
            if (snap.cashbackModuleActive) base + PaymentChoice("cashback", "Cashback") else base
        }
        ensurePaymentRowsInitialized()
        refreshPaymentCombosOnly()
        syncPaymentAmountsIfSingleRow()
        refreshPixCheckoutHint()
        rebuildPaymentChipsRow()
        refreshCreditInstallmentCapsAllRows()
        refreshCreditDetailsPanel()
        cashbackBtn.isVisible = snap.cashbackModuleActive
        cashbackBtn.isManaged = snap.cashbackModuleActive
        applySellerOnlyProfile(snap)
        refreshStatusBarDetails()
    }

    private fun refreshCategoryFilterCombo() {
        val fromDb = PdvOfflineAppContext.localStore.distinctCatalogCategories()
        val items = ArrayList<String>()
        items.add("Todas")
        items.addAll(fromDb)
        categoryFilterCombo.items.setAll(items)
        if (categoryFilterCombo.selectionModel.selectedIndex < 0) {
            categoryFilterCombo.selectionModel.selectFirst()
        }
    }

    private fun refreshRepresentantesCombo(preserveRepresentanteId: String? = null) {
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        ) ?: return
        val representadaId = representadaSaleCombo.selectionModel.selectedItem?.id?.trim().orEmpty()
        // An empty id or the "0" placeholder shows every representante. Otherwise only those
        // linked to the selected representada are listed.
        val filtered = if (representadaId.isEmpty() || representadaId == "0") {
            snap.representantes
        } else {
            snap.representantes.filter { it.representadaId == representadaId }
        }
        representanteSaleCombo.items.setAll(
            listOf(RepresentanteOption("0", "Selecione um representante...", "0")) + filtered,
        )
        val pid = preserveRepresentanteId?.trim().orEmpty()
        // The "0" placeholder id is never restored as a match. An unknown id falls back to the
        // first item, the placeholder.
        val match = if (pid.isNotEmpty() && pid != "0") {
            representanteSaleCombo.items.firstOrNull { it.id == pid }
        } else {
            null
        }
        if (match != null) {
            representanteSaleCombo.selectionModel.select(match)
        } else {
            representanteSaleCombo.selectionModel.selectFirst()
        }
    }

    /**
     * Filtro de catálogo pela representada selecionada.
     * Com uma linha só (fallback «empresa») não filtra.
     */
    private fun effectiveRepresentadaFilter(): Triple<String?, String?, String?> {
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val sel = representadaSaleCombo.selectionModel.selectedItem
        val rid = sel?.id?.trim().orEmpty()
        // A company-fallback selection never filters the catalog, even when an id is present.
        if (sel?.isCompanyFallback == true) return Triple(null, null, null)
        if (snap != null && snap.representadas.isNotEmpty()) {
            // With representadas configured, the placeholder or an empty id means "no filter".
            // With no snapshot or no representadas, the result is also no filter.
            if (rid.isEmpty() || rid == "0") return Triple(null, null, null)
            val nome = sel?.nome?.trim()
            val nf = sel?.nomeFantasia?.trim()?.takeIf { it.isNotEmpty() }
            return Triple(rid, nome, nf)
        }
        return Triple(null, null, null)
    }

    private fun runSearch() {
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        val rows = PdvOfflineAppContext.localStore.searchCatalog(
            searchField.text,
            120,
            cat,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        productGrid.children.clear()
        rows.forEach { productGrid.children.add(buildProductCard(it)) }
        // Before the scroll pane has been laid out the viewport width is 0, so its own width is
        // used instead.
        layoutProductGridCards(catalogScroll.viewportBounds.width.takeIf { it > 0.0 } ?: catalogScroll.width)
        updateCatalogRepresentadaHint(repF, catalogEmpty = rows.isEmpty())
        updateCatalogFilteredCountLabel(cat, repF, repNomeOficial, repNf)
    }

    /** Reinicia o debounce da busca enquanto o utilizador digita. */
    private fun scheduleSearchWhileTyping() {
        // Stopping before playFromStart restarts the delay, so the search runs only after typing
        // pauses.
        searchAutoDebounce.stop()
        searchAutoDebounce.playFromStart()
    }

    /**
     * Devolve o foco à busca quando nenhum campo de edição ou combo está focado —
     * ajuda pistola USB de código de barras.
     */
    private fun keepScannerSearchFocusedIfIdle() {
        if (!isVisible || scene == null || !searchField.isVisible) return
        val owner = scene.focusOwner
        val isDialogBlockingScanner =
            owner is TextInputControl || owner is ComboBox<*>
        if (isDialogBlockingScanner) return
        if (!searchField.isFocused) searchField.requestFocus()
    }

    private fun shouldIgnoreDuplicateScannerAdd(productId: String): Boolean {
        val id = productId.trim()
        if (id.isEmpty()) return false
        val now = System.currentTimeMillis()
        // The same product read again within 250 ms counts as a duplicate. A different id, or the
        // same id after the window, is accepted. Blank ids are never treated as duplicates and do
        // not reset the last scan.
        val duplicate = id == lastScannerProductId && (now - lastScannerProductAtMs) < 250L
        // The last id and time are updated even when the read is a duplicate. A scanner repeating
        // every 200 ms therefore keeps being ignored, not just the second read.
        lastScannerProductId = id
        lastScannerProductAtMs = now
        return duplicate
    }

    private fun playScannerConfirmBeep() {
        try {
            Toolkit.getDefaultToolkit().beep()
        } catch (_: Throwable) {
            // Ambiente headless/sem suporte de beep não deve afetar o fluxo de venda.
        }
    }

    private fun layoutProductGridCards(availableWidth: Double) {
        // Falls back to the scroll pane's preferred width when the viewport width is not yet
        // known, never lays out for less than 320, and keeps 4 px of slack. Example: an 820 px
        // viewport gives w = 816; cols = floor(824 / 198) = 4; cardW = (816 - 24) / 4 = 198.
        val w = (if (availableWidth.isNaN() || availableWidth <= 0.0) catalogScroll.prefWidth else availableWidth).coerceAtLeast(320.0) - 4.0
        val gap = 8.0
        val targetCardW = 190.0
        // The column count is clamped to 2..8 and the card width to 150..230. At the extremes the
        // cards can therefore overflow or underfill the wrap length, rather than shrinking below a
        // usable size.
        val cols = floor((w + gap) / (targetCardW + gap)).toInt().coerceIn(2, 8)
        val cardW = ((w - gap * (cols - 1)) / cols).coerceIn(150.0, 230.0)
        productGrid.prefWrapLength = w
        productGrid.hgap = gap
        productGrid.vgap = gap
        // Pinning min, pref and max to the same width stops the FlowPane from stretching or
        // shrinking individual cards. Only Region children are sized, and other nodes are skipped.
        productGrid.children.forEach { node ->
            val r = node as? Region ?: return@forEach
            r.prefWidth = cardW
            r.minWidth = cardW
            r.maxWidth = cardW
        }
    }

    private fun updateCatalogRepresentadaHint(repF: String?, catalogEmpty: Boolean) {
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        // The first hint wins: with representadas configured and none selected, it prompts for a
        // selection even when results exist.
        if (snap != null && snap.representadas.isNotEmpty() && repF == null) {
            catalogRepresentadaHint.text = "Opcional: escolha uma representada para filtrar. A selecao e obrigatoria ao finalizar a venda (F7)."
            catalogRepresentadaHint.isVisible = true
        } else if (catalogEmpty && repF != null && snap != null && snap.representadas.isNotEmpty()) {
            catalogRepresentadaHint.text = "Nenhum produto local para esta representada. Sincronize o catalogo ou ajuste o filtro."
            catalogRepresentadaHint.isVisible = true
        } else {
            catalogRepresentadaHint.isVisible = false
        }
    }

}
