package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority

class PdvSalesPane : BorderPane() {
    private val customerCombo = ComboBox<NamedOption>()
    private var availablePayments: List<PaymentChoice> = emptyList()

    private val paymentChipToggleGroup = ToggleGroup()
    private val paymentChipButtons = mutableMapOf<String, ToggleButton>()
    private val paymentChipsRowHost: HBox = HBox(6.0)
    private val paymentMoreBtn = MenuButton("Mais ▾")
    private var syncingChipSelection = false
    private val cashReceivedField = TextField()

    private val paymentRows = mutableListOf<PaymentRowUi>()

    private fun rebuildPaymentChipsRow() {
        paymentChipsRowHost.children.clear()
        paymentChipButtons.clear()
        val availableKeys = availablePayments.map { it.key }
        val chipSpecs = PaymentChipUiLogic.defaultChips
        for (spec in chipSpecs) {
            val mapped = PaymentChipUiLogic.findKeyForChip(spec.chipKey, availableKeys)
            val actualLabel =
                mapped?.let { key ->
                    availablePayments.firstOrNull { it.key.equals(key, true) }?.label ?: spec.label
                } ?: spec.label
            val icon = chipIconNodeFor(spec.chipKey)
            // The button text is always the chip's default label; the configured method label
            // appears only in the tooltip when the chip maps to a different key.
            val toggle =
                ToggleButton(spec.label).apply {
                    styleClass.add("pdv-pay-chip")
                    graphic = icon
                    contentDisplay = ContentDisplay.TOP
                    alignment = Pos.CENTER
                    graphicTextGap = 2.0
                    maxWidth = Double.MAX_VALUE
                    isMnemonicParsing = false
                    toggleGroup = paymentChipToggleGroup
                    userData = spec.chipKey
                    tooltip =
                        Tooltip(
                            when {
                                mapped == null -> "Forma '${spec.label}' não está configurada no ERP para este caixa."
                                mapped != spec.chipKey -> "Mapeia para método '$actualLabel' (chave $mapped)."
                                else -> actualLabel
                            },
                        )
                    // Chips whose key has no configured method stay visible but disabled, so the
                    // row layout is the same for every register.
                    isDisable = mapped == null
                    setOnAction { applyChipSelection(spec.chipKey) }
                }
            paymentChipButtons[spec.chipKey] = toggle
            paymentChipsRowHost.children += toggle
            HBox.setHgrow(toggle, Priority.ALWAYS)
        }

        val overflowKeys = PaymentChipUiLogic.overflowKeys(availableKeys)
        paymentMoreBtn.items.clear()
        if (overflowKeys.isNotEmpty()) {
            for (key in overflowKeys) {
                val label = availablePayments.firstOrNull { it.key == key }?.label ?: key
                val item = MenuItem(label)
                item.setOnAction { applyMethodKey(key) }
                paymentMoreBtn.items += item
            }
        }
        paymentMoreBtn.isDisable = overflowKeys.isEmpty()
        paymentMoreBtn.tooltip = Tooltip(
            if (overflowKeys.isEmpty()) {
                "Sem formas extras configuradas no ERP."
            } else {
                "Outras formas: ${overflowKeys.joinToString(", ")}"
            },
        )

        // Rebuilding clears every toggle's selection, so the chip matching the first payment row's
        // method is reselected here.
        syncChipsFromFirstPaymentRow()
    }

    private fun chipIconNodeFor(chipKey: String): Node? {
        return when (chipKey) {
            "cash" ->
                CheckoutIcons.build(
                    "M21 18v1c0 1.1-.9 2-2 2H5c-1.11 0-2-.9-2-2V5c0-1.1.89-2 2-2h14c1.1 0 2 .9 2 2v1h-9c-1.11 0-2 .9-2 2v8c0 1.1.89 2 2 2h9zm-9-2h10V8H12v8zm4-2.5c-.83 0-1.5-.67-1.5-1.5s.67-1.5 1.5-1.5 1.5.67 1.5 1.5-.67 1.5-1.5 1.5z",
                    sizePx = 14.0,
                    clip = true,
                )
            "pix" ->
                CheckoutIcons.build(
                    "M3 3h7v7H3V3zm11 0h7v7h-7V3zM3 14h7v7H3v-7zm11 0h7v7h-7v-7z",
                    sizePx = 14.0,
                    clip = true,
                )
            "credit_card" ->
                CheckoutIcons.build(
                    "M20 4H4c-1.11 0-1.99.89-1.99 2L2 18c0 1.11.89 2 2 2h16c1.11 0 2-.89 2-2V6c0-1.11-.89-2-2-2zm0 14H4v-6h16v6zm0-10H4V6h16v2z",
                    sizePx = 14.0,
                    clip = true,
                )
            "debit_card" ->
                CheckoutIcons.build(
                    "M6 5h5v14H6V5zm7 0h5v14h-5V5z",
                    sizePx = 14.0,
                    clip = true,
                )
            "boleto" ->
                CheckoutIcons.build(
                    "M2 6h2v12H2zm3 0h1v12H5zm2 0h2v12H7zm3 0h3v12h-3zm5 0h2v12h-2zm3 0h2v12h-2zm3 0h1v12h-1z",
                    sizePx = 14.0,
                    clip = true,
                )
            else -> null
        }
    }

    /**
     * Ignores clicks while chips are being updated programmatically; setting isSelected inside
     * syncChipsFromFirstPaymentRow must not re-enter selection handling.
     */
    private fun applyChipSelection(chipKey: String) {
        if (syncingChipSelection) return
        val availableKeys = availablePayments.map { it.key }
        val actualKey = PaymentChipUiLogic.findKeyForChip(chipKey, availableKeys)
        // An unmapped chip is normally disabled, but if it is still triggered the toggle group has
        // already changed state, so the chips are resynced to the first row's real method.
        if (actualKey == null) {
            alert(Alert.AlertType.WARNING, "Forma de pagamento '$chipKey' não está configurada para este caixa.")
            syncChipsFromFirstPaymentRow()
            return
        }
        applyMethodKey(actualKey)
    }

    /**
     * Only the first payment row is driven by chips and the overflow menu; further rows keep their
     * own selection.
     */
    private fun applyMethodKey(methodKey: String) {
        ensurePaymentRowsInitialized()
        val firstRow = paymentRows.firstOrNull() ?: return
        // Key matching ignores case, so a method keyed "PIX" is found from "pix".
        val target = firstRow.methodCombo.items.firstOrNull { it.key.equals(methodKey, true) } ?: return
        // The guard flag is raised around the select call so that listeners reacting to the combo
        // change do not feed back into chip handling.
        if (firstRow.methodCombo.selectionModel.selectedItem?.key != target.key) {
            syncingChipSelection = true
            try {
                firstRow.methodCombo.selectionModel.select(target)
            } finally {
                syncingChipSelection = false
            }
        }
        syncChipsFromFirstPaymentRow()
        refreshCashTrocoPanel()
        // Choosing cash copies the row into the cash-received panel and moves focus there; focus
        // is deferred to the next pulse so it runs after the current action event finishes.
        if (PaymentCashTrocoLogic.isCashMethodKey(target.key)) {
            syncPaymentRowToCashPanel()
            Platform.runLater { cashReceivedField.requestFocus() }
        }
    }

    private fun syncChipsFromFirstPaymentRow() {
        val first = paymentRows.firstOrNull()
        val firstKey = first?.methodCombo?.selectionModel?.selectedItem?.key
        // A null or unknown method key gives a null chip key, which leaves every chip unselected.
        val chipKey = PaymentChipUiLogic.findChipForKey(firstKey)
        syncingChipSelection = true
        try {
            for ((key, btn) in paymentChipButtons) {
                btn.isSelected = key == chipKey
            }
            // A selected method without a chip of its own comes from the overflow menu.
            if (chipKey == null && !firstKey.isNullOrBlank()) {
                if (!paymentMoreBtn.styleClass.contains("pdv-pay-chip-overflow-active")) {
                    paymentMoreBtn.styleClass += "pdv-pay-chip-overflow-active"
                }
            } else {
                paymentMoreBtn.styleClass.remove("pdv-pay-chip-overflow-active")
            }
        } finally {
            syncingChipSelection = false
        }
        // Runs after the flag is cleared so that credit-panel updates are not suppressed.
        refreshCreditDetailsPanel()
    }

    private fun wireCheckoutCustomerComboMinWidth(checkoutPane: BorderPane) {
        val applyMin = {
            val w = checkoutPane.width.coerceAtLeast(1.0)
            customerCombo.minWidth = if (w < 460) 160.0 else if (w < 620) 220.0 else 280.0
            applyCartColumnVisibility(w)
        }
        // Applied once immediately, since the listener fires only on later width changes.
        applyMin()
        checkoutPane.widthProperty().addListener { _, _, _ ->
            applyMin()
        }
    }

    private fun <T> configureComboToShowFullText(
        combo: ComboBox<T>,
        textProvider: (T?) -> String,
        nullText: String? = null,
    ) {
        val cellTextStyle = "-fx-font-size: 12px; -fx-text-fill: #111111;"
        if (!nullText.isNullOrBlank()) {
            combo.promptText = nullText
        }
        combo.buttonCell =
            object : ListCell<T>() {
                override fun updateItem(item: T?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty cells are reset fully because cells are reused and would otherwise
                    // keep the text and style of a previous item.
                    if (empty) {
                        text = null
                        style = null
                        graphic = null
                        return
                    }
                    // The button cell shows nullText for a null selection, while list cells always
                    // use textProvider; a non-empty cell can still hold a null item.
                    text = if (item == null && !nullText.isNullOrBlank()) {
                        nullText
                    } else {
                        textProvider(item)
                    }
                    style = cellTextStyle
                }
            }.apply { maxWidth = Double.MAX_VALUE }
        combo.setCellFactory {
            object : ListCell<T>() {
                override fun updateItem(item: T?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty) {
                        text = null
                        style = null
                        graphic = null
                        return
                    }
                    text = textProvider(item)
                    style = cellTextStyle
                }
            }
        }
    }

    private fun paymentStateDisplayLabel(state: PaymentState): String =
        when (state) {
            PaymentState.CONFIRMADO -> "Confirmado"
            PaymentState.PENDENTE -> "Pendente"
            PaymentState.FALHOU -> "Falhou"
        }

    /** Chave de método PIX: contém "pix" ou segue o padrão hub:...:pix. */
    private fun isPixLikeMethodKey(key: String): Boolean {
        val k = key.lowercase().trim()
        if (k.isEmpty()) return false
        // Any key containing "pix" matches, so the hub:...:pix check and the exact match are
        // already covered by contains; keys such as "hub:x:pix" and "pix_qr" both qualify.
        return k == "pix" || k.contains("pix") || (k.startsWith("hub:") && k.endsWith(":pix"))
    }

    private fun isHubPixMethodKey(key: String): Boolean {
        val k = key.lowercase().trim()
        return k.startsWith("hub:") && k.endsWith(":pix")
    }

    /**
     * An explicit kind takes priority; a session with no recognized kind but an asaas payment id
     * is polled as asaas_hub, and anything else falls back to hub_pix.
     */
    private fun gatewayPixPollingKind(session: GatewayPixSession): String =
        when {
            session.kind == "pix_module" -> "pix_module"
            session.kind == "asaas_hub" -> "asaas_hub"
            !session.asaasPaymentId.isNullOrBlank() -> "asaas_hub"
            else -> "hub_pix"
        }

    private fun shouldOfferAutomaticGatewayPix(snap: PdvConfigSnapshot?, methodKey: String): Boolean {
        val s = snap ?: return false
        // Hub PIX keys always offer gateway PIX whenever a config snapshot exists, whatever the
        // module flags say.
        if (isHubPixMethodKey(methodKey)) {
            return true
        }
        val k = methodKey.lowercase().trim()
        // A plain "pix" key qualifies only with the PIX module active and the manual-gateway
        // option off; a missing snapshot never offers it.
        return k == "pix" &&
            s.pixModuleActive &&
            !s.pixManualGateway
    }

    private fun cancelGatewayPixForRow(row: PaymentRowUi) {
        // Stopping and then clearing the timeline means a later cancel does nothing and a new poll
        // cannot be confused with the old one.
        row.gatewayPixPollTimeline?.stop()
        row.gatewayPixPollTimeline = null
    }
}
