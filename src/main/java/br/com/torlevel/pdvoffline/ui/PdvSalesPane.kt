/*
 * Builds the offline point-of-sale screen. It has a product catalogue searched in the local store,
 * a checkout form with customer, warehouse, representada, discounts and up to three payment rows,
 * a cart table and a status bar. Cart lines live in cartLines, and every change funnels through
 * updateTotal. updateTotal refreshes the footer, keeps a single payment row equal to the net
 * total, updates the remaining and change texts, and saves the active-sale draft. The snapshot
 * JSON stored under pdv_config_snapshot is polled every 4 seconds; it drives payment methods,
 * warehouses, representadas, drawer mode and cashier rights. finalizeSale validates and merges
 * payments, records the sale through posService and adds it to the cash.* meta counters, which the
 * open, supply, withdrawal and close flows also use. It then offers non-fiscal printing or NFC-e
 * emission on worker threads.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization
import br.com.torlevel.pdvoffline.domain.model.CashbackInfo
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.domain.model.SaleStatus
import br.com.torlevel.pdvoffline.domain.model.TraceabilityInfo
import br.com.torlevel.pdvoffline.fiscal.LocalNfceEmissionOutcome
import br.com.torlevel.pdvoffline.fiscal.LocalNfceEmissionService
import br.com.torlevel.pdvoffline.fiscal.NfceSaleImportWait
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import br.com.torlevel.pdvoffline.hardware.CashDrawerPulse
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineCashierMovementPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftClosedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftOpenedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineReducaoZPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.encodeOfflinePayload
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerResultLabel
import br.com.torlevel.pdvoffline.storage.offlineCashOpenExtraZeroKeys
import br.com.torlevel.pdvoffline.storage.offlineClosureMethodLabels
import br.com.torlevel.pdvoffline.storage.offlineKnownMethodSalesMetaKeys
import br.com.torlevel.pdvoffline.storage.offlineMethodSalesMetaKey
import br.com.torlevel.pdvoffline.storage.offlineNormalizePaymentMethodCode
import br.com.torlevel.pdvoffline.storage.toOfflinePayloadV1
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import br.com.torlevel.pdvoffline.sync.CreateCustomerResult
import br.com.torlevel.pdvoffline.sync.CustomerSearchResult
import br.com.torlevel.pdvoffline.sync.CustomerSearchRow
import br.com.torlevel.pdvoffline.sync.EmitNfceForPosResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.OpenQuotationsResult
import br.com.torlevel.pdvoffline.sync.PdvPixOpenResult
import br.com.torlevel.pdvoffline.sync.PdvPixPollResult
import br.com.torlevel.pdvoffline.sync.QuotationDetailResult
import br.com.torlevel.pdvoffline.sync.SyncEngine
import br.com.torlevel.pdvoffline.ui.NexusStyle.Brand
import br.com.torlevel.pdvoffline.ui.NexusStyle.Neutral
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.Toolkit
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedHashMap
import java.util.Locale
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ContextMenu
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.OverrunStyle
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.RadioButton
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.control.TextInputDialog
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.FontWeight
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.util.Duration
import javafx.util.StringConverter
import kotlin.Triple
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/** Lista fixa de bandeiras de cartão. */
internal val pdvDefaultCardBrandOptions = listOf(
    PdvCardBrandOption("", "(Selecione)"),
    PdvCardBrandOption("visa", "Visa"),
    PdvCardBrandOption("mastercard", "Mastercard"),
    PdvCardBrandOption("elo", "Elo"),
    PdvCardBrandOption("amex", "American Express"),
    PdvCardBrandOption("hipercard", "Hipercard"),
    PdvCardBrandOption("hiper", "Hiper"),
    PdvCardBrandOption("diners", "Diners Club"),
    PdvCardBrandOption("discover", "Discover"),
    PdvCardBrandOption("jcb", "JCB"),
    PdvCardBrandOption("unionpay", "UnionPay"),
    PdvCardBrandOption("outro", "Outro"),
)

/**
 * Fallback method list, used while no snapshot is available or when the snapshot lists no payment
 * labels. "other" has no chip alias and no hub suffix, so findChipForKey returns null for it and
 * it appears only in the Mais... menu.
 */
internal fun defaultPaymentChoices(): List<PaymentChoice> = listOf(
    PaymentChoice("pix", "PIX"),
    PaymentChoice("cash", "Dinheiro"),
    PaymentChoice("credit_card", "Cartão de crédito"),
    PaymentChoice("debit_card", "Cartão de débito"),
    PaymentChoice("other", "Outros")
)

class PdvSalesPane(
    token: String,
    onTokenInvalid: () -> Unit,
) : BorderPane() {
    // Raw snapshot JSON last applied by refreshConfigFromStore. The 4-second poll compares the
    // stored string with this value, so combos, payment rows and chips are rebuilt only when the
    // stored text changes. Any change in the text counts as a new config.
    private var lastAppliedConfigJson: String? = null

    /** Evita reaplicar a UI de «loading» enquanto o JSON da configuração continua null. */
    private var lastAppliedConfigWasNull: Boolean = false

    /** Evita pedir a sincronização inicial da configuração várias vezes. */
    private var initialConfigSyncRequested: Boolean = false
    /** Último produto lido pelo scanner e o instante (ms) dessa leitura. */
    private var lastScannerProductId: String = ""
    // Together with lastScannerProductId, lets shouldIgnoreDuplicateScannerAdd drop a second read
    // of the same product that arrives less than 250 ms after the previous one.
    private var lastScannerProductAtMs = 0L
    /** Indica que o combo de depósitos está a ser alterado pelo código, não pelo utilizador. */
    private var warehouseComboProgrammaticUpdate: Boolean = false
    // True while the stored snapshot is missing or cannot be parsed. While true, the checkout
    // inputs are disabled, the finalize button is greyed out and disabled, the remaining-amount
    // text is cleared and the top sync banner stays visible.
    private var isCheckoutConfigLoading: Boolean = false
    // Kept so startStatusClock can stop an earlier clock before it creates a new one.
    private var statusClockTimeline: Timeline? = null
    // Set around code that changes the customer editor, list or selection. While it is true, the
    // editor text listener does not restart the search debounce and the combo action does not
    // rewrite the editor, so programmatic updates never start searches of their own.
    private var customerComboProgrammaticUpdate = false
    // Incremented for each remote customer search and on every reset. A worker captures the value
    // when it starts, and its result is applied only if the counter still holds that value, so
    // only the latest search can change the list.
    private var customerRemoteSearchRequestId = 0
    // True while the chips or the first row's method combo are changed by code. applyChipSelection
    // returns at once while it is set, so a toggle fired by syncChipsFromFirstPaymentRow does not
    // select a method again.
    private var syncingChipSelection = false
    /** Guards the credit detail listeners while the panel is being filled programmatically. */
    private var syncingCreditDetailUi = false
    // Manual PIX total the operator confirmed in the dialog at finalize time.
    // refreshPixManualConfirmLabel shows it as confirmed only while it stays within 0.01 of the
    // current "pix" row total. A state chosen by the operator on any row, or a zero PIX total,
    // resets it to null.
    private var pixManualConfirmedTotal: BigDecimal? = null

    /** Id da cotação de origem; null = venda nova. */
    private var currentSourceQuotationId: String? = null

    /** Vendedor da cotação atual. */
    private var currentSellerId: String? = null

    /**
     * Rascunho gravado antes desta tela abrir: lido já aqui porque montar as linhas de pagamento
     * no init grava um rascunho novo (vazio) antes de restoreDraftIfAny correr.
     */
    private val draftAtStartup: String? = PdvOfflineAppContext.localStore.loadActiveSaleDraft()
    // Kept so applyCartColumnVisibility can hide the index, code and unit columns when the
    // checkout panel gets narrow; they are null only until setupCartTableColumns runs.
    private var cartColIdx: TableColumn<CartLine, *>? = null
    private var cartColCode: TableColumn<CartLine, *>? = null
    private var cartColUn: TableColumn<CartLine, *>? = null

    // -------- UI controls --------
    private val fallbackProductImage: Image? by lazy {
        // Loaded on first use as an 88 × 88 image with the ratio kept, smoothing on and background
        // loading (the last Image flag). A missing resource or a failure gives null, and product
        // cards then show an image view with no image.
        try {
            javaClass.getResource("/br/com/torlevel/pdvoffline/assets/logo-gestor-easy.png")?.let { url ->
                Image(url.toExternalForm(), 88.0, 88.0, true, true, true)
            }
        } catch (_: Exception) {
            null
        }
    }

    private val searchField = TextField().apply {
        promptText = "Nome, SKU ou codigo de barras (vazio = ultimos do catalogo)"
    }

    // Each keystroke restarts this 120 ms pause, so the catalogue is searched once, 120 ms after
    // the last key, instead of once per character.
    private val searchAutoDebounce = PauseTransition(Duration.millis(120.0))

    // Every 2.5 s puts focus back on the search field so a barcode scanner's keystrokes land
    // there. It does nothing while the field is hidden, unmanaged, detached or already focused, or
    // while the operator is typing in another text field or combo.
    private val scannerFocusTimeline = Timeline(
        KeyFrame(
            Duration.seconds(2.5),
            {
                val fieldPresentForAutoRefocus =
                    searchField.isVisible && searchField.isManaged && searchField.parent != null
                if (fieldPresentForAutoRefocus && !searchField.isFocused && !isTypingInInputArea()) {
                    searchField.requestFocus()
                }
            },
        ),
    ).apply {
        cycleCount = Timeline.INDEFINITE
    }

    private val categoryFilterCombo = ComboBox<String>().apply {
        prefWidth = 200.0
    }

    // The selected text decides the mode. selectedOperationMode treats any item that starts with
    // "Orçamento" as a quotation and everything else as a sale, and other code selects these items
    // by their exact text, so renaming them changes behaviour.
    private val operationModeCombo = ComboBox<String>().apply {
        styleClass.add("pdv-checkout-combo")
        items.setAll("Venda real", "Orçamento (sem fiscal)")
        selectionModel.selectFirst()
        prefWidth = Region.USE_COMPUTED_SIZE
        maxWidth = Double.MAX_VALUE
        minWidth = 100.0
        setOnAction { updateFinalizeButtonLabel() }
    }

    private val onlyPositiveStockCheck = CheckBox("Apenas com saldo positivo").apply {
        isSelected = false
    }

    private val catalogRepresentadaHint = Label().apply {
        isWrapText = true
        isVisible = false
        managedProperty().bind(visibleProperty())
        style = "-fx-text-fill: #b45309; -fx-font-size: 11px; -fx-padding: 0 0 4 0;"
    }

    private val catalogFilteredCountLabel = Label().apply {
        style = "-fx-font-size: 12px; -fx-text-fill: #64748b;"
        isWrapText = true
        maxWidth = Double.MAX_VALUE
        alignment = Pos.CENTER_RIGHT
    }

    private val productGrid = FlowPane(8.0, 8.0).apply {
        prefWrapLength = 900.0
    }

    private val catalogScroll = ScrollPane(productGrid).apply {
        isFitToWidth = true
        styleClass.add("pdv-catalog-scroll")
    }

    // Observable source of the cart table. Its listener in init calls updateTotal for each change
    // in a batch, so any add, replace, remove, clear or setAll refreshes totals, payment rows and
    // the saved draft.
    internal val cartLines = FXCollections.observableArrayList<CartLine>()

    private val cartTable = TableView<CartLine>(cartLines).apply {
        prefHeight = USE_COMPUTED_SIZE
        minHeight = 80.0
        maxHeight = Double.MAX_VALUE
        fixedCellSize = 28.0
        styleClass.add("pdv-cart-table")
        placeholder = Label("Nenhum produto no carrinho.").apply {
            styleClass.add("pdv-cart-placeholder")
        }
        columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
    }

    private val consumidorNameLabel = Label("—").apply {
        style = "-fx-font-size: 13px; -fx-text-fill: #e2e8f0; -fx-font-weight: bold;"
    }

    private val footerItemsLabel = Label("Itens: 0")
    private val footerDiscountLabel = Label("Desconto R$ 0,00")
    private val footerAdditionLabel = Label("Acrescimo R$ 0,00")
    private val footerTraceabilityPendingLabel = Label().apply {
        isVisible = false
        isManaged = false
        style = "-fx-font-size: 12px; -fx-font-weight: bold;"
    }
    private val footerGrandTotalLabel = Label("TOTAL R$ 0,00").apply {
        styleClass.add("pdv-footer-grand-total")
    }
    private val statusTimeLabel = Label()
    private val statusRepresentadaLabel = Label()
    private val statusErpLabel = Label()
    /** Operador logado (sessão PDV / ERP). */
    private val statusUserLabel = Label()
    private val statusSyncLabel = Label()
    private val statusHealthLabel = Label()

    /** Badge visual do estado atual da venda (palavra-chave + cor). */
    private val saleStateBadge = Label("🟡 Em andamento").apply {
        style = "-fx-font-size: 11px; -fx-font-weight: bold; " +
            "-fx-padding: 2 8 2 8; -fx-background-color: #fef3c7; " +
            "-fx-text-fill: #92400e; -fx-background-radius: 999;"
    }

    private val statusBar = HBox(16.0).apply {
        alignment = Pos.CENTER_LEFT
        padding = Insets(6.0, 14.0, 8.0, 14.0)
        styleClass.add("pdv-status-bar")
    }

    // Editable combo whose items are a filtered view of allCustomerOptions. The id "0" stands for
    // the walk-in customer and is treated as no customer in the footnote, at finalize and in the
    // editor text.
    internal val customerCombo = ComboBox<NamedOption>()

    // Fires 320 ms after the last keystroke and runs refreshCustomerSuggestionsFromEditor with
    // remote search allowed; losing focus stops a pending run.
    private val customerSearchDebounce = PauseTransition(Duration.millis(320.0))

    /** Opções de cliente vindas do ERP. */
    internal var allCustomerOptions: List<NamedOption> = emptyList()

    private val cashbackBtn = Button("Cashback").apply {
        styleClass.addAll("pdv-secondary-button", "pdv-checkout-text-button")
        minWidth = 96.0
        style = "-fx-font-size: 11px;"
        tooltip = Tooltip("Consulta saldo de cashback do cliente selecionado no ERP.")
        setOnAction { showCashbackBalanceDialog() }
        // Stays hidden until refreshConfigFromStore sees cashbackModuleActive in the snapshot;
        // visibility and layout management are switched together.
        isVisible = false
    }

    private val warehouseCombo = ComboBox<NamedOption>().apply {
        styleClass.add("pdv-checkout-combo")
    }

    // Usually starts with a placeholder whose id is "0", meaning no representada. When the
    // snapshot holds a single company-fallback entry, that entry is the only item and no
    // placeholder is added.
    private val representadaSaleCombo = ComboBox<RepresentadaConfigOption>().apply {
        styleClass.add("pdv-checkout-combo")
        maxWidth = Double.MAX_VALUE
        minWidth = 96.0
        promptText = "Selecione..."
    }

    /** Selector de RepresentanteVendas. */
    private val representanteSaleCombo = ComboBox<RepresentanteOption>().apply {
        styleClass.add("pdv-checkout-combo")
        maxWidth = Double.MAX_VALUE
        minWidth = 96.0
        promptText = "Selecione..."
    }

    private val representanteFieldHost = HBox(8.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        children.addAll(
            CheckoutIcons.build(
                "M12 12c2.21 0 4-1.79 4-4s-1.79-4-4-4-4 1.79-4 4 1.79 4 4 4zm0 2c-2.67 0-8 1.34-8 4v2h16v-2c0-2.66-5.33-4-8-4z",
                14.0,
            ),
            representanteSaleCombo,
        )
        HBox.setHgrow(representanteSaleCombo, Priority.ALWAYS)
    }

    private val representadaFieldHost = HBox(8.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        children.addAll(
            CheckoutIcons.build(
                "M12 7V3H2v18h20V7H12zM6 19H4v-2h2v2zm0-4H4v-2h2v2zm0-4H4V9h2v2zm0-4H4V5h2v2zm4 12H8v-2h2v2zm0-4H8v-2h2v2zm0-4H8V9h2v2zm0-4H8V5h2v2zm10 12h-8v-2h2v-2h-2v-2h2v-2h-2V9h8v10zm-2-8h-2v2h2v-2zm0 4h-2v2h2v-2z",
                14.0,
            ),
            representadaSaleCombo,
        )
        HBox.setHgrow(representadaSaleCombo, Priority.ALWAYS)
    }

    // Read through parseMoney, so "1.234,56" and "1234.56" both work. effectiveCartDiscount treats
    // negative values as zero and caps the two discount fields together at the subtotal.
    private val discountField = TextField().apply {
        promptText = "0,00"
        text = "0,00"
        styleClass.add("pdv-checkout-discount-field")
    }

    /** Segundo campo de desconto, do pedido. */
    private val pedidoDiscountField = TextField().apply {
        promptText = "0,00"
        text = "0,00"
        styleClass.add("pdv-checkout-discount-field")
    }

    // Methods offered in every payment row, chip and overflow item. refreshConfigFromStore
    // replaces the list with the snapshot's paymentMethodLabels; when those labels are empty it
    // uses the defaults, plus cashback if that module is active.
    private var availablePayments: List<PaymentChoice> = defaultPaymentChoices()

    /** Coluna de linhas de pagamento. */
    private val paymentRowsContainer = VBox(2.0)

    private val paymentRemainLabel = Label().apply {
        isWrapText = true
        styleClass.add("pdv-payment-remain-label")
    }

    /** Grupo de toggle para os chips de forma de pagamento. */
    private val paymentChipToggleGroup = ToggleGroup()

    /** Mapeamento forma_pagamento → ToggleButton, para sync com [paymentRows]. */
    private val paymentChipButtons: MutableMap<String, ToggleButton> = mutableMapOf()

    /** Linha que segura os chips (cresce dinamicamente). Reconstruída em rebuildPaymentChipsRow(). */
    private val paymentChipsRowHost = HBox(6.0).apply {
        styleClass.add("pdv-pay-chips-row")
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
    }

    /** Botão 'Mais...' com as formas de pagamento menos comuns. */
    private val paymentMoreBtn = MenuButton("Mais...").apply {
        styleClass.add("pdv-pay-chip-overflow")
        tooltip = Tooltip("Formas de pagamento menos comuns (cashback, store_credit, hub Asaas, etc.).")
    }

    /** Botão 'Dividir' para adicionar um 2º/3º pagamento. */
    private val paymentDividirBtn = Button("Dividir").apply {
        styleClass.add("pdv-checkout-dividir")
        graphic = CheckoutIcons.build("M6.99 11L3 15l3.99 4v-3H14v-2H6.99v-3zM21 9l-3.99-4v3H10v2h7.01v3L21 9z", 12.0)
        contentDisplay = javafx.scene.control.ContentDisplay.LEFT
        tooltip = Tooltip("Adiciona uma segunda/terceira forma de pagamento (mesmo limite do PDV web).")
    }

    // Holds labels such as "1x à vista" and "3x"; parseInstallmentsComboLabel recovers the number
    // by keeping only the digits.
    private val creditInstallmentsCombo = ComboBox<String>().apply {
        isEditable = false
        maxWidth = Double.MAX_VALUE
    }

    // Edits are copied into creditAuthCode of the first credit-like row by the listener in
    // wireCreditDetailCardListeners. finalizeSale uses that code as the transaction id of a credit
    // payment that has no gateway id.
    private val creditNsuField = TextField().apply {
        promptText = "Código NSU ou nº de autorização..."
        maxWidth = Double.MAX_VALUE
    }

    // The first option has an empty wire value. refreshCreditDetailsPanel selects it when a row's
    // stored brand matches no option, and finalizeSale then sends no brand.
    private val creditBrandCombo = ComboBox<PdvCardBrandOption>().apply {
        isEditable = false
        maxWidth = Double.MAX_VALUE
        items.setAll(pdvDefaultCardBrandOptions)
    }

    // Shared editor for the installments, NSU and brand of the first credit row. It is shown only
    // inside the modal opened by showCreditDetailsModal and is parked in creditDetailHolder
    // between openings.
    private val creditDetailCard = VBox(10.0).apply {
        isVisible = false
        isManaged = false
        styleClass.add("pdv-credit-detail-card")
        children.add(Label("DETALHES DO CARTÃO DE CRÉDITO").apply { styleClass.add("pdv-credit-detail-title") })
        val grid = GridPane().apply {
            hgap = 10.0
            vgap = 10.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply {
                    percentWidth = 34.0
                    hgrow = Priority.NEVER
                    minWidth = 96.0
                },
                ColumnConstraints().apply {
                    percentWidth = 66.0
                    hgrow = Priority.ALWAYS
                    minWidth = 120.0
                },
            )
        }
        // Grid row counter: each field puts its caption in column 0 and its control in column 1,
        // then moves to the next row.
        var gr = 0
        val parcLabel = Label("PARCELAMENTO").apply { styleClass.add("pdv-credit-detail-field-label") }
        val parcBox = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(
                CheckoutIcons.build(
                    "M20 4H4c-1.11 0-1.99.89-1.99 2L2 18c0 1.11.89 2 2 2h16c1.11 0 2-.89 2-2V6c0-1.11-.89-2-2-2zm0 14H4v-6h16v6zm0-10H4V6h16v2z",
                    15.0,
                    null,
                    false,
                ),
                creditInstallmentsCombo,
            )
            HBox.setHgrow(creditInstallmentsCombo, Priority.ALWAYS)
        }
        grid.add(parcLabel, 0, gr)
        grid.add(parcBox, 1, gr)
        gr++
        val nsuLabel = Label("# NSU / AUTORIZAÇÃO").apply { styleClass.add("pdv-credit-detail-field-label") }
        grid.add(nsuLabel, 0, gr)
        grid.add(creditNsuField, 1, gr)
        gr++
        val bandLabel = Label("BANDEIRA").apply { styleClass.add("pdv-credit-detail-field-label") }
        grid.add(bandLabel, 0, gr)
        grid.add(creditBrandCombo, 1, gr)
        children.add(grid)
    }

    /** Contêiner oculto que guarda o cartão de detalhes de crédito. */
    private val creditDetailHolder = StackPane().apply {
        // Unmanaged, invisible and at most 0 × 0, so the parked card stays in the scene graph
        // without taking layout space in the form.
        isManaged = false
        isVisible = false
        maxWidth = 0.0
        maxHeight = 0.0
        children.add(creditDetailCard)
    }

    /** Container que envolve `paymentChipsRowHost` + `paymentMoreBtn`. */
    private val paymentChipsOuterBar = HBox(6.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        children.addAll(paymentChipsRowHost, paymentMoreBtn)
        HBox.setHgrow(paymentChipsRowHost, Priority.ALWAYS)
    }

    private val standalonePixQrBtn = Button("QR PIX").apply {
        style = "-fx-font-size: 11px; -fx-padding: 4 10 4 10;"
        tooltip = Tooltip("Mostra QR da chave PIX manual (cliente escolhe valor no app).")
        // Reads the snapshot at click time, so a PIX key added by a later sync is used without
        // rebuilding the button. A blank key shows a warning instead of the QR.
        setOnAction {
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            val key = snap?.pixManualKey?.trim() ?: ""
            if (key.isBlank()) {
                alert(Alert.AlertType.WARNING, "Chave PIX manual nao configurada no ERP (PIX > Chaves).")
                return@setOnAction
            }
            showPixManualQrDialog(key)
        }
    }

    /** Linha auxiliar (sob os chips de pagamento) com o botão PIX manual. */
    private val standalonePixQrRow = HBox(8.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        children.add(standalonePixQrBtn)
        isVisible = false
        isManaged = false
    }

    // Cash part of the sale. When the single payment row is cash, edits flow into that row's
    // amount through syncCashPanelToPaymentRow. refreshCashTrocoPanel fills this field with the
    // net total while it is empty or zero.
    private val cashAmountField = TextField().apply {
        promptText = "0,00"
        prefWidth = 96.0
        minWidth = 88.0
    }

    // What the customer handed over. The change label uses it, and resolveCashReceivedForFinalize
    // reads it first; a value of zero or less makes finalize ask for it in a dialog when the panel
    // is visible.
    private val cashReceivedField = TextField().apply {
        promptText = "0,00"
        prefWidth = 96.0
        minWidth = 88.0
    }

    private val cashTrocoValueLabel = Label("R$ 0,00").apply {
        styleClass.add("pdv-cash-troco-value")
    }

    /**
     * Painel com 3 linhas (`Valor em dinheiro (R$)`, `Valor recebido (R$)`, `Troco a devolver`),
     * logo acima das linhas de pagamento.
     */
    private val cashTrocoPanel = GridPane().apply {
        styleClass.add("pdv-cash-troco-panel")
        hgap = 10.0
        vgap = 8.0
        maxWidth = Double.MAX_VALUE
        isVisible = false
        isManaged = false
        columnConstraints.setAll(
            ColumnConstraints().apply {
                percentWidth = 38.0
                minWidth = 120.0
            },
            ColumnConstraints().apply {
                percentWidth = 62.0
                hgrow = Priority.ALWAYS
                minWidth = 100.0
            },
        )
        var gr = 0
        add(Label("Valor em dinheiro (R$)").apply { styleClass.add("pdv-checkout-field-label") }, 0, gr); add(cashAmountField, 1, gr); gr++
        add(Label("Valor recebido (R$)").apply { styleClass.add("pdv-checkout-field-label") }, 0, gr); add(cashReceivedField, 1, gr); gr++
        add(Label("Troco a devolver").apply { styleClass.add("pdv-checkout-field-label") }, 0, gr); add(cashTrocoValueLabel, 1, gr)
    }
    private val syncTopProgress = ProgressBar(0.0).apply {
        maxWidth = Double.MAX_VALUE
        prefHeight = 8.0
        isVisible = false
        isManaged = false
    }
    private val syncTopLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
        isVisible = false
        isManaged = false
    }
    private val syncTopReauthBtn = Button("Sessão expirada — entrar novamente").apply {
        isVisible = false
        isManaged = false
        style = "-fx-font-size: 11px;"
        setOnAction {
            // requestReauth may be unset, for example before the app context wires it. In that
            // case the pane's own onTokenInvalid returns to login.
            (PdvOfflineAppContext.requestReauth ?: onTokenInvalid).invoke()
        }
    }

    // Lives in the offscreen bucket, so the operator reads its text through the Ajuda PIX dialog.
    // The help button exists only while this hint or the manual confirm label is visible.
    private val pixCheckoutHint = Label().apply {
        isWrapText = true
        isVisible = false
        managedProperty().bind(visibleProperty())
        style = "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-padding: 4 0 0 0;"
    }

    /** Lembrete de confirmação do PIX manual. */
    private val pixManualConfirmLabel = Label().apply {
        isWrapText = true
        isVisible = false
        managedProperty().bind(visibleProperty())
        style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
    }

    // Model list kept parallel to the children of paymentRowsContainer; every add and remove path
    // updates both. The first entry drives the chips, the cash panel and the standalone PIX bar.
    private val paymentRows = mutableListOf<PaymentRowUi>()
    // Assigned in init. refreshFinalizeButtonState checks isInitialized, so calls made before the
    // assignment are skipped.
    private lateinit var finalizeBtn: Button
    // Lenient JSON set up by configureDraftJson, used both to save and to restore the
    // ActiveSaleDraft.
    private val draftJson = Json { configureDraftJson(this) }
    // Its text is never shown in place: it sits in the offscreen bucket and reaches the operator
    // through the Gaveta button's tooltip and alert.
    private val drawerHint = Label().apply {
        isWrapText = true
        isVisible = false
        style = "-fx-font-size: 11px; -fx-text-fill: #64748b;"
    }

    // Unmanaged, invisible holder that keeps the hint labels in the scene graph without taking
    // space. Bindings on their visibility and reads of their text keep working.
    private val checkoutOffscreenBucket = VBox(4.0).apply {
        isManaged = false
        isVisible = false
        maxWidth = 0.0
        maxHeight = 0.0
        children.addAll(pixCheckoutHint, pixManualConfirmLabel, drawerHint)
    }

    private val pixHelpDialogBtn = Button("Ajuda PIX").apply {
        styleClass.add("pdv-checkout-modal-link-btn")
        tooltip = Tooltip("Abre instruções PIX em uma janela separada.")
        isManaged = false
        isVisible = false
    }

    private val creditDetailsDialogBtn = Button("Cartão").apply {
        styleClass.add("pdv-checkout-modal-link-btn")
        tooltip = Tooltip("Parcelamento, NSU e bandeira do cartão de crédito.")
        isManaged = false
        isVisible = false
    }

    private val drawerInfoBtn = Button("Gaveta").apply {
        styleClass.add("pdv-checkout-modal-link-btn")
        tooltip = Tooltip("Informações do modo de gaveta.")
        isManaged = false
        isVisible = false
    }

    // Visible only when the snapshot sets a drawer mode other than "none". Each press needs
    // cashier rights and a snapshot, then sends the configured pulse on a new thread and reports
    // the result back on the FX thread.
    private val drawerPulseBtn = Button("Pulso na gaveta (serial / ESC-POS)").apply {
        isVisible = false
        setOnAction {
            if (!currentCanOperateCashier()) {
                alertEncaminheAoCaixa()
                return@setOnAction
            }
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            if (snap == null) {
                alert(Alert.AlertType.WARNING, "Configuracao do ERP ainda nao disponivel.")
                return@setOnAction
            }
            // O pulso ESC/POS é enviado fora da thread de UI.
            Thread {
                val msg = CashDrawerPulse.tryPulse(snap.cashDrawerEscposBase64)
                Platform.runLater { alert(Alert.AlertType.INFORMATION, msg) }
            }.start()
        }
    }

    /** Botão "ORÇAMENTOS": busca orçamentos abertos no ERP para carregar no carrinho. */
    private val openQuotationBtn = Button("ORÇAMENTOS").apply {
        styleClass.add("pdv-header-quotation-btn")
        tooltip = Tooltip("Buscar orçamentos abertos no ERP e carregar no carrinho (Ctrl+O).")
        isWrapText = false
        // Largura fixa.
        minWidth = 118.0
        prefWidth = 118.0
        maxWidth = 118.0
        prefHeight = 32.0
        maxHeight = 36.0
        // The button is also disabled while config loads, while the token has expired and while a
        // quotation fetch or load is running.
        setOnAction { fetchAndLoadOpenQuotation() }
    }

    // Assigned in init and never stopped in this class; it calls refreshConfigFromStore every 4 s
    // for the life of the pane.
    private val configRefreshTimeline: Timeline

    // Order matters. Widgets and layout come first, then listeners. refreshConfigFromStore then
    // fills customers, warehouses, representadas and payment rows. restoreDraftIfAny runs last
    // because it selects the customer and warehouse among those loaded options.
    init {
        padding = Insets(0.0)

        // ---- Topbar ----
        val brand = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(
                TorleVelBranding.createLightLogoImageView(168.0, 48.0),
            )
            children.add(
                Label("PDV Offline").apply {
                    style = "-fx-text-fill: #f8fafc; -fx-font-size: 15px; -fx-font-weight: bold;"
                },
            )
        }
        val consumidorBox = VBox(4.0).apply {
            children.addAll(
                Label("CONSUMIDOR").apply {
                    style = "-fx-text-fill: #94a3b8; -fx-font-size: 10px;"
                },
                consumidorNameLabel,
            )
        }
        // Dica sobre o filtro do catálogo; some quando a topbar fica estreita.
        val modeHintLabel = Label("Catálogo local filtra pela representada no checkout.").apply {
            style = "-fx-text-fill: #c7d2fe; -fx-font-size: 10px;"
            isWrapText = true
            maxWidth = 160.0
            managedProperty().bind(visibleProperty())
        }
        val topBar = HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(10.0, 16.0, 10.0, 16.0)
            style = "-fx-background-color: linear-gradient(to right, #1e1b4b, #312e81);"
            children.add(brand)
            children.add(consumidorBox)
            // Barra de atalhos no meio da topbar.
            val headerFkeys = buildHeaderFkeyBar()
            HBox.setHgrow(headerFkeys, Priority.ALWAYS)
            children.add(headerFkeys)
            children.add(modeHintLabel)
        }
        // Visible only while the top bar is wider than 1100 px; its managed flag is bound to
        // visibility, so it frees the space when hidden.
        modeHintLabel.visibleProperty().bind(topBar.widthProperty().greaterThan(1100.0))
        val syncBanner = VBox(4.0).apply {
            padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: #ffffff; -fx-border-color: #e2e8f0; -fx-border-width: 0 0 1 0;"
            children.addAll(syncTopProgress, syncTopLabel, syncTopReauthBtn)
        }
        val updateBanner = PdvUpdateBanner().also { PdvUpdateNotifier.attachBanner(it) }
        top = VBox(topBar, updateBanner, syncBanner)

        // Every catalogue trigger goes through searchSql, which runs the search at once on the FX
        // thread.
        onlyPositiveStockCheck.selectedProperty()
            .addListener { _, _, _ -> searchSql { runSearch() } }

        categoryFilterCombo.setOnAction { searchSql { runSearch() } }
        searchAutoDebounce.setOnFinished { searchSql { runSearch() } }
        // Typing restarts the 120 ms debounce instead of searching directly; Enter is handled
        // separately by runSearchOrAddUnique.
        searchField.textProperty().addListener { _, _, _ ->
            if (!PDV_CATALOG_SQLITE_ONLY) return@addListener
            searchAutoDebounce.stop()
            searchAutoDebounce.playFromStart()
        }
        // Starts the scanner refocus loop, which keeps running as long as the pane exists.
        scannerFocusTimeline.play()

        val searchRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                Label("Codigo / descricao:").apply { styleClass.add("pdv-search-label") },
                searchField,
                Button("Buscar").apply {
                    setOnAction { searchSql { runSearch() } }
                },
            )
            HBox.setHgrow(searchField, Priority.ALWAYS)
        }

        // Categoria + saldo na MESMA linha.
        val filterRow = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(Label("Categoria:"), categoryFilterCombo, onlyPositiveStockCheck)
        }

        catalogScroll.minHeight = 200.0

        // Card de catalogo: titulo, busca, filtros, acao "Limpar carrinho" e grade de produtos.
        val catalogPane = VBox(10.0).apply {
            styleClass.add("pdv-side-card")
            VBox.setVgrow(catalogScroll, Priority.ALWAYS)
            val head = Label("Produtos (catalogo local)").apply {
                styleClass.add("pdv-panel-title")
            }
            val headRow = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                val clearBtn = Button("Limpar carrinho").apply {
                    setOnAction { cancelarVendaComConfirmacao() }
                }
                val grow = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
                children.addAll(clearBtn, grow, catalogFilteredCountLabel)
            }
            children.addAll(head, catalogRepresentadaHint, searchRow, filterRow, headRow, catalogScroll)
        }

        // Enter adds the product at once when the text matches exactly one catalogue row, and
        // "n*code" adds n units; otherwise it only refreshes the grid.
        searchField.setOnAction { searchSql { runSearchOrAddUnique() } }

        setupCartTableColumns()

        // Botão principal "PAGAR".
        finalizeBtn = Button("PAGAR (F7)").apply {
            styleClass.add("pdv-pay-button")
            style = "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 10 18 10 18; " +
                "-fx-background-color: #2563eb;"
            setOnAction { finalizeOperation() }
        }
        // First call that can take effect, since finalizeBtn has just been assigned.
        refreshFinalizeButtonState()

        // Botão secundário "Esvaziar carrinho".
        val emptyCartBtn = Button("Esvaziar carrinho").apply {
            style = "-fx-background-color: #db2777;"
            setOnAction { cancelarVendaComConfirmacao() }
        }

        // Right-click actions on the customer combo: remote ERP search, reset to walk-in, and the
        // new-customer dialog that Ctrl+Shift+N also opens.
        val customerContextMenu = ContextMenu(
            MenuItem("Buscar no ERP").apply { setOnAction { customerUiSearchErp() } },
            MenuItem("Limpar (balcão)").apply { setOnAction { customerUiClearWalkIn() } },
            MenuItem("Novo cliente  (Ctrl+Shift+N)").apply { setOnAction { showNewCustomerDialog() } },
        )

        customerCombo.apply {
            styleClass.add("pdv-checkout-combo")
            maxWidth = Double.MAX_VALUE
            minWidth = 120.0
            prefWidth = Region.USE_COMPUTED_SIZE
            contextMenu = customerContextMenu
        }

        // Cliente + deposito (grid 75/25).
        val customerFieldHost = HBox(8.0).apply {
            styleClass.add("pdv-checkout-customer-host")
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(
                CheckoutIcons.build(
                    "M12 12c2.21 0 4-1.79 4-4s-1.79-4-4-4-4 1.79-4 4 1.79 4 4 4zm0 2c-2.67 0-8 1.34-8 4v2h16v-2c0-2.66-5.33-4-8-4z",
                    14.0,
                ),
                customerCombo,
            )
            HBox.setHgrow(customerCombo, Priority.ALWAYS)
        }
        val customerLabeled = buildLabeledField("CLIENTE", customerFieldHost)
        warehouseCombo.apply {
            maxWidth = Double.MAX_VALUE
            minWidth = 120.0
        }
        val warehouseFieldHost = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(
                CheckoutIcons.build(
                    "M4 10v7h3v-7H4zm6 0v7h3v-7h-3zM2 22h19v-3H2v3zm14-12v7h3v-7h-3zm-4.5-9L2 6v2h19V6l-9.5-5z",
                    14.0,
                ),
                warehouseCombo,
            )
            HBox.setHgrow(warehouseCombo, Priority.ALWAYS)
        }
        val depositoLabeled = buildLabeledField(
            "DEPÓSITO",
            warehouseFieldHost,
            "Destino da baixa de estoque nesta venda. Produtos sem depósito no cadastro continuam visíveis.",
        )
        val clienteDepositoRow = GridPane().apply {
            hgap = 8.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 75.0; hgrow = Priority.ALWAYS; minWidth = 140.0 },
                ColumnConstraints().apply { percentWidth = 25.0; hgrow = Priority.ALWAYS; minWidth = 96.0 },
            )
            add(customerLabeled, 0, 0)
            add(depositoLabeled, 1, 0)
        }

        operationModeCombo.apply {
            maxWidth = Double.MAX_VALUE
            minWidth = 80.0
        }
        val operacaoLabeled = buildLabeledField("OPERAÇÃO", operationModeCombo)

        val representanteLabeled = buildLabeledField(
            "REPRESENTANTE",
            representanteFieldHost,
            "Representante comercial quando aplicável.",
        )
        val representadaLabeled = buildLabeledField(
            "REPRESENTADA",
            representadaFieldHost,
            "Empresa (matriz/filial) emissora desta venda.",
        )
        val representanteRepresentadaOperacaoRow = GridPane().apply {
            hgap = 8.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 33.34; hgrow = Priority.ALWAYS; minWidth = 72.0 },
                ColumnConstraints().apply { percentWidth = 33.33; hgrow = Priority.ALWAYS; minWidth = 72.0 },
                ColumnConstraints().apply { percentWidth = 33.33; hgrow = Priority.ALWAYS; minWidth = 72.0 },
            )
            add(representanteLabeled, 0, 0)
            add(representadaLabeled, 1, 0)
            add(operacaoLabeled, 2, 0)
        }

        discountField.apply {
            prefWidth = Region.USE_COMPUTED_SIZE
            minWidth = 64.0
            maxWidth = Double.MAX_VALUE
        }
        pedidoDiscountField.apply {
            prefWidth = Region.USE_COMPUTED_SIZE
            minWidth = 64.0
            maxWidth = Double.MAX_VALUE
        }
        val descontoLabeled = buildLabeledField(
            "DESCONTO R$",
            discountField,
            "Desconto sobre o total do carrinho.",
        )
        val descontoPedidoLabeled = buildLabeledField(
            "DESC. PEDIDO",
            pedidoDiscountField,
            "Desconto adicional do pedido; soma ao Desconto R$ até o limite do subtotal.",
        )
        val descontoLinhaRow = GridPane().apply {
            hgap = 8.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 50.0; hgrow = Priority.ALWAYS },
                ColumnConstraints().apply { percentWidth = 50.0; hgrow = Priority.ALWAYS },
            )
            add(descontoLabeled, 0, 0)
            add(descontoPedidoLabeled, 1, 0)
        }

        val checkoutHeaderRow = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.add(Label("CHECKOUT").apply { styleClass.add("pdv-checkout-header-title") })
            children.add(Region().apply { HBox.setHgrow(this, Priority.ALWAYS) })
            // cashbackBtn was created with the secondary button styles and an inline font size.
            // Here they are swapped for the card button class and the inline style is cleared so
            // the stylesheet applies.
            cashbackBtn.styleClass.removeAll("pdv-secondary-button", "pdv-checkout-text-button")
            if (!cashbackBtn.styleClass.contains("pdv-checkout-card-btn")) {
                cashbackBtn.styleClass.add("pdv-checkout-card-btn")
            }
            cashbackBtn.style = ""
            cashbackBtn.graphic = CheckoutIcons.build(
                "M21.41 11.58l-9-9C12.05 2.22 11.55 2 11 2H4c-1.1 0-2 .9-2 2v7c0 .55.22 1.05.59 1.41l9 9c.36.36.86.58 1.41.58.55 0 1.05-.22 1.41-.59l7-7c.37-.36.59-.86.59-1.41 0-.55-.23-1.06-.59-1.42zM5.5 7C4.67 7 4 6.33 4 5.5S4.67 4 5.5 4 7 4.67 7 5.5 6.33 7 5.5 7z",
                12.0,
            )
            cashbackBtn.contentDisplay = javafx.scene.control.ContentDisplay.LEFT
            children.add(cashbackBtn)
        }

        val paymentHeaderRow = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            styleClass.add("pdv-checkout-payment-header")
            children.add(Label("FORMA DE PAGAMENTO").apply { styleClass.add("pdv-checkout-field-label") })
            val grow = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
            children.add(grow)
            children.add(paymentDividirBtn)
        }

        // Adds a row up to the limit of 3; each row's Split button calls the same method.
        paymentDividirBtn.setOnAction { addPaymentRow() }

        // paymentRows is still empty here, so no chip starts selected; refreshConfigFromStore
        // later creates the first row and rebuilds the chips from the loaded methods.
        rebuildPaymentChipsRow()
        wireCashTrocoFields()
        wireCreditDetailCardListeners()
        // With no rows yet, this only fills the installments combo up to the configured cap.
        refreshCreditInstallmentCapsAllRows()
        refreshCreditDetailsPanel()

        val paymentStatusActionsRow = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            styleClass.add("pdv-checkout-payment-status-row")
            val grow = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
            children.addAll(paymentRemainLabel, grow, pixHelpDialogBtn, creditDetailsDialogBtn)
        }
        val drawerActionsRow = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(drawerPulseBtn, drawerInfoBtn)
        }

        val checkoutFormBody = VBox(6.0).apply {
            styleClass.add("pdv-checkout-form-body")
            maxWidth = Double.MAX_VALUE
            // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the form never grows taller than its
            // content and the cart below gets the rest of the height.
            maxHeight = Double.NEGATIVE_INFINITY
            children.addAll(
                checkoutHeaderRow,
                clienteDepositoRow,
                representanteRepresentadaOperacaoRow,
                descontoLinhaRow,
                paymentHeaderRow,
                paymentChipsOuterBar,
                standalonePixQrRow,
                cashTrocoPanel,
                paymentRowsContainer,
                paymentStatusActionsRow,
                drawerActionsRow,
                checkoutOffscreenBucket,
                creditDetailHolder,
            )
        }
        val checkoutFormWrap = StackPane(checkoutFormBody).apply {
            styleClass.add("pdv-checkout-form-wrap")
            alignment = Pos.TOP_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = Double.NEGATIVE_INFINITY
        }
        val checkoutFormScroll = ScrollPane(checkoutFormWrap).apply {
            isFitToWidth = true
            minHeight = 0.0
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("pdv-checkout-scroll")
        }
        val checkoutFooter = VBox(8.0).apply {
            styleClass.add("pdv-checkout-footer")
            val actionsRow = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(finalizeBtn, emptyCartBtn)
            }
            children.addAll(buildFooterSummaryRow(), actionsRow)
        }

        val cartScroll = ScrollPane(cartTable).apply {
            isFitToWidth = true
            isFitToHeight = true
            minHeight = 80.0
            prefHeight = USE_COMPUTED_SIZE
            maxHeight = Double.MAX_VALUE
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("pdv-cart-scroll")
        }
        val cartDock = VBox(6.0).apply {
            styleClass.add("pdv-checkout-cart-dock")
            minHeight = 0.0
            prefHeight = USE_COMPUTED_SIZE
            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE
            children.add(Label("Carrinho").apply {
                styleClass.add("pdv-panel-title")
                styleClass.add("pdv-checkout-cart-title")
            })
            children.add(cartScroll)
        }

        VBox.setVgrow(cartScroll, Priority.ALWAYS)

        val checkoutCenterLayout = BorderPane().apply {
            styleClass.add("pdv-checkout-center")
            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE
            top = checkoutFormScroll
            center = cartDock
        }
        // Formulário ocupa até 62% da altura; o carrinho preenche o resto.
        checkoutFormScroll.maxHeightProperty().bind(
            checkoutCenterLayout.heightProperty().multiply(0.62),
        )
        BorderPane.setMargin(cartDock, Insets(8.0, 0.0, 0.0, 0.0))

        val checkoutPane = BorderPane().apply {
            padding = Insets(6.0, 8.0, 6.0, 8.0)
            styleClass.add("pdv-checkout-card")
            minWidth = 420.0
            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE
            center = checkoutCenterLayout
            bottom = checkoutFooter
        }

        // The help button shows only while one of the two PIX labels is visible; its visibility
        // follows the managed flag.
        pixHelpDialogBtn.managedProperty().bind(
            pixCheckoutHint.visibleProperty().or(pixManualConfirmLabel.visibleProperty()),
        )
        pixHelpDialogBtn.visibleProperty().bind(pixHelpDialogBtn.managedProperty())
        pixHelpDialogBtn.setOnAction { showPixHelpDialog() }
        creditDetailsDialogBtn.setOnAction { showCreditDetailsModal() }
        drawerInfoBtn.setOnAction {
            // Shows the drawer text in an alert; an empty text does nothing.
            val t = drawerHint.text.trim()
            if (t.isNotEmpty()) {
                alert(Alert.AlertType.INFORMATION, t)
            }
        }

        // Deferred to a later FX pulse. If the pane still has no width then, minWidth becomes 160
        // and the cart columns are left alone, because applyCartColumnVisibility ignores widths up
        // to 1. The width listener corrects both on the next resize.
        Platform.runLater { wireCheckoutCustomerComboMinWidth(checkoutPane) }

        configureCustomerTypeahead()

        // ---- Combos de representada / depósito (checkout) ----
        configureComboToShowFullText(representadaSaleCombo, { it?.displayLabel().orEmpty() }, "Selecione...")
        configureComboToShowFullText(representanteSaleCombo, { it?.label.orEmpty() }, "Selecione...")

        // Both combos react to selection changes through the selection model, so programmatic
        // selections also trigger the handlers.
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            refreshRepresentantesCombo()
            // Deferred so the selection change finishes first. runSearch reads the new
            // representada through effectiveRepresentadaFilter and updates the hint and count.
            Platform.runLater { runSearch() }
        }
        // Ignores selections made by refreshConfigFromStore under
        // warehouseComboProgrammaticUpdate. A user choice of a different, non-empty id is
        // persisted and may reset the catalogue sync token; clearing the selection does nothing.
        warehouseCombo.selectionModel.selectedItemProperty().addListener { _, old, option ->
            if (warehouseComboProgrammaticUpdate) return@addListener
            val nextId = option?.id?.trim() ?: ""
            val prevId = old?.id?.trim() ?: ""
            if (nextId.isNotEmpty() && nextId != prevId) {
                persistSelectedWarehouseAndResyncCatalog(nextId)
            }
        }

        // updateTotal runs once per sub-change of the batch, so setAll, clear and single edits all
        // refresh totals, payment rows and the draft.
        cartLines.addListener(ListChangeListener {
            while (it.next()) {
                updateTotal()
            }
        })

        val mainRow = HBox(0.0).apply {
            alignment = Pos.TOP_LEFT
            isFillHeight = true
            BorderPane.setMargin(this, Insets(8.0, 12.0, 12.0, 12.0))
            // Catálogo ocupa o espaço livre; checkout tem largura controlada abaixo.
            HBox.setHgrow(catalogPane, Priority.ALWAYS)
            HBox.setHgrow(checkoutPane, Priority.NEVER)
            catalogPane.minWidth = 320.0
            val sep = Separator(Orientation.VERTICAL).apply {
                prefWidth = 10.0
                maxWidth = 12.0
                maxHeight = Double.MAX_VALUE
            }
            children.addAll(catalogPane, sep, checkoutPane)
        }
        // Largura do checkout: 38,5% da linha, entre 440 e 820 px (480 enquanto a linha não tem largura).
        checkoutPane.prefWidthProperty().bind(
            Bindings.createDoubleBinding(
                {
                    // Worked examples: a row 1600 px wide gives 1600 × 0.385 = 616; a 1000 px row
                    // gives 385, raised to 440; a 2400 px row gives 924, capped at 820. Widths up
                    // to 80 px mean the row is not laid out yet.
                    val mw = mainRow.width
                    if (mw <= 80.0) 480.0 else (mw * 0.385).coerceIn(440.0, 820.0)
                },
                mainRow.widthProperty(),
            ),
        )
        center = mainRow

        // Fallback: re-renderiza cards quando o viewport de catalogo muda de tamanho
        // (ex: redimensionamento da janela). Mantem o numero de colunas em dia.
        catalogScroll.viewportBoundsProperty().addListener { _, _, nv ->
            val bw = nv.width
            // Only card sizes change on resize; the local store is not queried again.
            if (bw > 0.0) {
                layoutProductGridCards(bw)
            }
        }

        buildStatusBar()
        bottom = statusBar

        // Discount edits refresh the footer summary and the finalize button directly; they do not
        // go through updateTotal.
        discountField.textProperty().addListener { _, _, _ -> updateFooterSummary() }
        pedidoDiscountField.textProperty().addListener { _, _, _ -> updateFooterSummary() }

        // Polls the stored snapshot; refreshConfigFromStore returns early when the JSON text is
        // unchanged.
        configRefreshTimeline = Timeline(
            KeyFrame(Duration.seconds(4.0), { refreshConfigFromStore() }),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
        refreshConfigFromStore()
        runSearch()
        updateFinalizeButtonLabel()
        bindConsumidorLabel()
        bindRepresentadaStatus()
        wireSceneAccelerators()
        startStatusClock()
        updateFooterSummary()
        // Must stay last: it reads draftAtStartup and needs the customer and warehouse options
        // loaded above to restore them.
        restoreDraftIfAny()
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
        // Entering loading clears the remaining-amount text; leaving loading recomputes it.
        if (loading) paymentRemainLabel.text = ""
        else updatePaymentRemainLabel()
        // updateTopSyncBanner then sets the disable flags again, this time also counting an
        // expired token, so the final state follows both conditions.
        updateTopSyncBanner()
    }

    // Text check on the last sync error: it needs both a 401 or "unauthorized" marker and a token
    // or jwt marker. "HTTP 401: token has expired" gives true; "401 forbidden" gives false; null
    // or blank gives false.
    private fun isTokenExpiredError(raw: String?): Boolean {
        val m = raw?.trim()?.lowercase().orEmpty()
        if (m.isBlank()) return false
        return (m.contains("401") || m.contains("unauthorized")) &&
            (m.contains("token has expired") || m.contains("token expir") || m.contains("jwt"))
    }

    // Shows the progress bar and label while config is loading, while a sync is busy, or while the
    // last sync left an error; the re-login button appears only for an expired token. It also
    // resets the disabled state of the checkout inputs, so it must run after
    // isCheckoutConfigLoading changes.
    private fun updateTopSyncBanner() {
        val state = SyncUiState.snapshot()
        val tokenExpired = isTokenExpiredError(state.lastError)
        val isLoading = isCheckoutConfigLoading || state.busy || !state.lastError.isNullOrBlank()
        syncTopProgress.isVisible = isLoading
        syncTopProgress.isManaged = isLoading
        syncTopLabel.isVisible = isLoading
        syncTopLabel.isManaged = isLoading
        syncTopReauthBtn.isVisible = tokenExpired
        syncTopReauthBtn.isManaged = tokenExpired
        refreshFinalizeButtonState()
        openQuotationBtn.isDisable = isCheckoutConfigLoading || tokenExpired
        customerCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        warehouseCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        representadaSaleCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        representanteSaleCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        operationModeCombo.isDisable = isCheckoutConfigLoading || tokenExpired
        discountField.isDisable = isCheckoutConfigLoading || tokenExpired
        pedidoDiscountField.isDisable = isCheckoutConfigLoading || tokenExpired
        if (!isLoading) return

        val phase = state.phaseTitle.trim().ifEmpty { "Sincronizando" }
        val detail = state.phaseDetail.trim().ifEmpty { "Aguardando dados do checkout..." }
        // A progress of -1 puts ProgressBar in indeterminate mode.
        if (state.progressIndeterminate) {
            syncTopProgress.progress = -1.0
            syncTopLabel.text = "$phase: $detail"
        } else {
            // Clamped first, then truncated: 0.456 gives a bar at 0.456 and "45%" in the label;
            // 1.3 gives 100%.
            val pct = (state.progress.coerceIn(0.0, 1.0) * 100.0).toInt()
            syncTopProgress.progress = state.progress.coerceIn(0.0, 1.0)
            // The expired-session message replaces the phase text only in determinate mode; in
            // indeterminate mode the phase text is shown.
            syncTopLabel.text = if (tokenExpired) {
                "Sessão ERP expirada (HTTP 401). Faça login novamente para voltar a vender/sincronizar."
            } else {
                "$phase ($pct%): $detail"
            }
        }
    }

    // Starts at most one background syncNow while the snapshot is missing. refreshConfigFromStore
    // clears the flag once a snapshot parses, so losing the snapshot later can start another sync.
    // The thread is a daemon and its exceptions are dropped.
    private fun requestInitialConfigSyncIfNeeded() {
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

    // The separators are separate Label instances because a JavaFX node can have only one parent.
    // The texts are filled right away and then every second by the status clock.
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
        refreshStatusBarDetails()
    }

    private fun updateStatusBarText() {
        // Any exception while reading the base URL or the snapshot shows "ERP: —" instead of
        // failing the refresh.
        statusErpLabel.text = try {
            val base = "ERP: ${PdvOfflineAppContext.erpBaseUrl}"
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            // The fiscal environment suffix is added only when the snapshot reports
            // fiscal2026Available and fiscalAmbienteShort is not empty.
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

    // Called every second by the clock and after each config poll. It also calls
    // updateTopSyncBanner, so the banner and the finalize button follow SyncUiState within a
    // second.
    private fun refreshStatusBarDetails() {
        updateStatusBarText()
        val email = PdvOfflineAppContext.localStore.getSyncMeta("login_last_email").orEmpty().trim()
        val term = PdvOfflineAppContext.terminalDisplayName()
        // Emails longer than 36 characters become the first 33 plus "...", so the shown text is at
        // most 36 characters.
        val userShort = if (email.length > 36) email.take(33) + "..." else email
        statusUserLabel.text = if (userShort.isNotEmpty()) {
            "Usuario: $userShort · Terminal: $term"
        } else {
            "Usuario: — · Terminal: $term"
        }

        val syncSnap = SyncUiState.snapshot()
        updateTopSyncBanner()
        val health = PdvOfflineAppContext.localStore.outboxHealthSnapshot()
        // Pending and failed counts come from the local outbox; the NFC-e contingency count comes
        // from SyncUiState.
        statusHealthLabel.text = "Saude: pend ${health.pending} · erros ${health.failed} · nfce cont ${syncSnap.contingenciaPendingCount}"
        updateSaleStateBadge(syncSnap, health.failed > 0)

        val ended = syncSnap.cycleEndedAtEpochMs
        // End time of the last sync cycle, shown in the system time zone; 0 means no cycle has
        // ended yet.
        statusSyncLabel.text = if (ended > 0L) {
            val zdt = Instant.ofEpochMilli(ended).atZone(ZoneId.systemDefault())
            "Ultima sync: " + DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(zdt)
        } else {
            "Ultima sync: —"
        }
    }

    private fun updateSaleStateBadge(syncSnap: SyncUiSnapshot, hasOutboxError: Boolean) {
        // The first matching rule wins: a non-empty cart, then an outbox or sync error, then
        // pending NFC-e contingency, then any pending outbox event; otherwise the last state is
        // shown.
        val (txt, bg, fg) = when {
            cartLines.isNotEmpty() -> Triple("🟡 Em andamento", "#fef3c7", "#92400e")
            hasOutboxError || !syncSnap.lastError.isNullOrBlank() -> Triple("🔴 Com erro", "#fee2e2", "#991b1b")
            syncSnap.contingenciaPendingCount > 0 -> Triple("🟣 Em contingência", "#ede9fe", "#5b21b6")
            PdvOfflineAppContext.localStore.countPendingOutbox() > 0 -> Triple("🟢 Finalizada", "#dcfce7", "#166534")
            else -> Triple("🔵 Enviada para ERP", "#dbeafe", "#1e40af")
        }
        saleStateBadge.text = txt
        saleStateBadge.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 2 8 2 8; -fx-background-color: $bg; -fx-text-fill: $fg; -fx-background-radius: 999;"
    }

    internal fun updateCustomerCheckoutFootnote() {
        val sel = customerCombo.selectionModel.selectedItem
        // No selection and id "0" both count as walk-in; the text is set as the combo's tooltip.
        val text = if (sel != null && sel.id != "0") {
            "Cliente desta venda: ${sel.label}"
        } else {
            "Cliente desta venda: balcao (NFC-e / consumidor seguem regra do ERP para nao identificado)."
        }
        customerCombo.tooltip = Tooltip(text).apply {
            isWrapText = true
            maxWidth = 400.0
        }
    }

    private fun customerUiSearchErp() {
        val t = customerCombo.editor.text?.trim().orEmpty()
        // A remote search needs at least MIN_QUERY_LENGTH characters; shorter text only shows a
        // notice.
        if (t.length < CustomerSearchUiLogic.MIN_QUERY_LENGTH) {
            alert(Alert.AlertType.INFORMATION, "Digite ao menos 3 caracteres no campo Cliente (nome, CPF ou CNPJ) para buscar no servidor.")
            return
        }
        customerCombo.requestFocus()
        dispatchRemoteCustomerSearch(t)
    }

    private fun customerUiClearWalkIn() {
        resetCustomerSearchField()
        updateCustomerCheckoutFootnote()
    }

    private fun resetCustomerSearchField() {
        customerComboProgrammaticUpdate = true
        try {
            // Bumping the request id makes replies to searches still in flight be ignored.
            customerRemoteSearchRequestId++
            customerSearchDebounce.stop()
            // Selection, items and editor text are all cleared, so the walk-in state has no
            // customer at all.
            customerCombo.selectionModel.clearSelection()
            customerCombo.items.setAll(emptyList())
            customerCombo.editor.text = ""
            customerCombo.hide()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private fun buildHeaderFkeyBar(): Node {
        val quotationItem = VBox(2.0).apply {
            alignment = Pos.TOP_CENTER
            styleClass.addAll("pdv-header-fkey-item", "pdv-header-quotation-item")
            padding = Insets(0.0, 8.0, 0.0, 4.0)
            isFillWidth = false
            children.addAll(
                openQuotationBtn,
                Label("Buscar no ERP").apply { styleClass.add("pdv-header-quotation-caption") },
            )
        }
        val quotationSep = Region().apply {
            prefWidth = 1.0
            minWidth = 1.0
            maxHeight = 32.0
            prefHeight = 32.0
            style = "-fx-background-color: rgba(255,255,255,0.25);"
        }
        val row = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 6.0, 2.0, 6.0)
            styleClass.add("pdv-header-fkey-row")
        }
        // The buttons call the same handlers that wireSceneAccelerators binds to F1–F12, so a
        // click and a key press behave alike.
        val specs = listOf(
            Triple("F1", "Consumidor", { focusInformarConsumidor() }),
            Triple("F2", "Buscar", { focusBuscarProduto() }),
            Triple("F3", "Preco", { consultarPreco() }),
            Triple("F4", "Canc. item", { cancelarItemCarrinho() }),
            Triple("F5", "Desconto", { focusDescontoVenda() }),
            Triple("F6", "Limpar carrinho", { cancelarVendaComConfirmacao() }),
            Triple("F7", "Finalizar", { finalizeOperation() }),
            Triple("F8", "Historico", { abrirHistoricoVendas() }),
            Triple("F9", "Suprimento", { avisoCaixaErp("Suprimento") }),
            Triple("F10", "Sangria", { avisoCaixaErp("Sangria") }),
            Triple("F11", "Abrir caixa", { avisoCaixaErp("Abrir caixa") }),
            Triple("F12", "Fechar caixa", { avisoCaixaErp("Fechar caixa") }),
        )
        for ((key, legend, action) in specs) {
            val btn = Button(key).apply {
                styleClass.add("pdv-header-fkey-btn")
                minWidth = 38.0
                prefWidth = 42.0
                maxHeight = 24.0
                prefHeight = 24.0
                // Only F6 gets a tooltip; it explains that the key clears the open cart and not
                // finished sales.
                if (key == "F6") {
                    tooltip = Tooltip("Limpa apenas o carrinho em aberto. Vendas finalizadas com NFC-e: F8 Histórico → Cancelar venda selecionada.")
                }
                setOnAction { action() }
            }
            row.children.add(
                VBox(1.0).apply {
                    alignment = Pos.TOP_CENTER
                    styleClass.add("pdv-header-fkey-item")
                    children.addAll(
                        btn,
                        Label(legend).apply { styleClass.add("pdv-header-fkey-label") },
                    )
                },
            )
        }
        val fkeyScroll = ScrollPane(row).apply {
            isFitToHeight = true
            maxHeight = 46.0
            prefHeight = 46.0
            minHeight = 46.0
            vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            hbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            styleClass.add("pdv-header-fkey-scroll")
            style = "-fx-background-color: transparent;"
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        return HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 6.0, 2.0, 6.0)
            children.addAll(quotationItem, quotationSep, fkeyScroll)
        }
    }

    private fun focusInformarConsumidor() {
        customerCombo.requestFocus()
    }

    private fun focusBuscarProduto() {
        searchField.requestFocus()
    }

    // Shows two prices: the retail sale price, and the price for quantity 1 under the selected
    // customer's pricing segment (priceForCart). Stock is rounded to a whole number with HALF_UP,
    // so "12.6" shows as 13.
    private fun consultarPrecoLine(r: CatalogProductRow): String {
        val sku = r.sku?.trim()?.takeIf { it.isNotEmpty() }?.let { " · SKU $it" } ?: ""
        val retail = formatMoney(parseMoney(r.salePrice))
        val whole = formatMoney(priceForCart(r, BigDecimal.ONE))
        val stock = parseMoney(r.quantity).setScale(0, RoundingMode.HALF_UP).toPlainString()
        return "${r.name}$sku · O.V.: $retail · Pedido Web: $whole · Estoque: $stock"
    }

    private fun consultarPreco() {
        val dialog = TextInputDialog().apply {
            title = "Consultar preco"
            headerText = "Precos do catalogo local"
            contentText = "Codigo, SKU ou nome:"
        }
        val q = dialog.showAndWait().orElse(null)?.trim().orEmpty()
        if (q.isEmpty()) return
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        // Uses the same category, representada and stock filters as the catalogue grid, limited to
        // 12 rows.
        val rows = PdvOfflineAppContext.localStore.searchCatalog(
            q,
            12,
            cat,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        if (rows.isEmpty()) {
            alert(Alert.AlertType.INFORMATION, "Nenhum produto encontrado para \"$q\".")
            return
        }
        val body = rows.joinToString("\n\n") { r -> consultarPrecoLine(r) }
        alert(Alert.AlertType.INFORMATION, body)
    }

    private fun cancelarItemCarrinho() {
        val sel = cartTable.selectionModel.selectedItem
        // Removes the selected line, or the last line when nothing is selected; an empty cart only
        // shows a notice.
        when {
            sel != null -> cartLines.remove(sel)
            cartLines.isNotEmpty() -> cartLines.removeAt(cartLines.lastIndex)
            else -> {
                alert(Alert.AlertType.INFORMATION, "Carrinho vazio.")
                return
            }
        }
        updateTotal()
    }

    private fun focusDescontoVenda() {
        discountField.requestFocus()
        discountField.selectAll()
    }

    private fun cancelarVendaComConfirmacao() {
        // There is nothing to cancel when the cart is empty and both discounts are zero or below.
        val emptyCart = cartLines.isEmpty()
        val noDisc = parseMoney(discountField.text) <= BigDecimal.ZERO &&
            parseMoney(pedidoDiscountField.text) <= BigDecimal.ZERO
        if (emptyCart && noDisc) {
            alert(Alert.AlertType.INFORMATION, "Nao ha venda em andamento.")
            return
        }
        val ok = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "PDV Offline"
            headerText = null
            contentText = "Cancelar a venda atual? Carrinho e formas de pagamento serao limpos."
        }.showAndWait()
        if (ok.isPresent && ok.get() == ButtonType.OK) {
            // After confirmation, the cart, discounts, quotation origin and seller are cleared and
            // the payment rows are rebuilt as one fresh row; the selected customer is kept.
            cartLines.clear()
            clearCheckoutDiscountFields()
            currentSourceQuotationId = null
            currentSellerId = null
            resetPaymentRowsAfterSale()
            updateTotal()
            searchField.requestFocus()
        }
    }

    private fun abrirHistoricoVendas() {
        PdvOfflineAppContext.selectMainTab?.invoke(PdvOfflineAppContext.TAB_HISTORICO)
    }

    private fun avisoCaixaErp(acao: String) {
        // Dispatches on the lowercased action text, so the labels passed from F9–F12 must match
        // these strings.
        when (acao.lowercase()) {
            "abrir caixa" -> abrirCaixaOffline()
            "suprimento" -> registrarMovimentoCaixaOffline(isSupply = true)
            "sangria" -> registrarMovimentoCaixaOffline(isSupply = false)
            "fechar caixa" -> fecharCaixaOffline()
            else -> alert(Alert.AlertType.INFORMATION, "$acao ainda não implementado.")
        }
    }

    // Missing or unreadable keys parse as zero.
    private fun cashMetaDecimal(key: String): BigDecimal =
        parseMoney(PdvOfflineAppContext.localStore.getSyncMeta(key).orEmpty())

    // Only the exact value "1" counts as open; the close flow writes "0".
    private fun isCashOpen(): Boolean =
        PdvOfflineAppContext.localStore.getSyncMeta("cash.open") == "1"

    // Without a stored config snapshot the operator is allowed to use the cashier.
    private fun currentCanOperateCashier(): Boolean =
        PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))?.canOperateCashier ?: true

    private fun alertEncaminheAoCaixa() {
        alert(Alert.AlertType.INFORMATION, "Encaminhe o cliente ao caixa para finalizar")
    }

    private fun applySellerOnlyProfile(snap: PdvConfigSnapshot) {
        // Users without cashier rights are forced into quotation mode with the combo disabled, so
        // F7 saves a quotation instead of a sale.
        if (snap.canOperateCashier) {
            operationModeCombo.isDisable = false
            return
        }
        operationModeCombo.selectionModel.select("Orçamento (sem fiscal)")
        operationModeCombo.isDisable = true
        updateFinalizeButtonLabel()
    }

    private fun setCashMeta(key: String, value: String) {
        PdvOfflineAppContext.localStore.setSyncMeta(key, value)
    }

    private fun abrirCaixaOffline() {
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (isCashOpen()) {
            alert(Alert.AlertType.INFORMATION, "Caixa já está aberto neste terminal.")
            return
        }
        val tiv = TextInputDialog("0,00").apply {
            title = "Abrir caixa"
            headerText = "Informe o valor inicial do caixa"
            contentText = "Valor inicial (R$):"
        }
        val raw = tiv.showAndWait().orElse(null)?.trim().orEmpty()
        if (raw.isEmpty()) return
        // Negative amounts become zero and the value is rounded to 2 places, so "150,5" becomes
        // 150.50.
        val initial = parseMoney(raw).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val now = Instant.now().toString()
        // Resets every shift counter, including the extra keys from offlineCashOpenExtraZeroKeys,
        // so the sales, movements and refunds of the new shift start from zero.
        setCashMeta("cash.open", "1")
        setCashMeta("cash.opened_at", now)
        setCashMeta("cash.initial", initial.toPlainString())
        setCashMeta("cash.supplies", "0")
        setCashMeta("cash.withdraws", "0")
        setCashMeta("cash.sales", "0")
        setCashMeta("cash.pix_sales", "0")
        setCashMeta("cash.credit_sales", "0")
        setCashMeta("cash.debit_sales", "0")
        setCashMeta("cash.gross_sales", "0")
        setCashMeta("cash.discounts", "0")
        setCashMeta("cash.refunds", "0")
        setCashMeta("cash.cancellations", "0")
        offlineCashOpenExtraZeroKeys().forEach { setCashMeta(it, "0") }
        // A shift-opened payload is queued for the ERP, then a background sync is requested.
        PdvOfflineAppContext.localStore.saveCashierShiftOpened(
            OfflineCashierShiftOpenedPayloadV1(
                initialCash = initial.toPlainString(),
                openedAt = now,
                openedBy = PdvOfflineAppContext.localStore.getSyncMeta("login_last_email"),
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Caixa aberto com R$ ${formatMoney(initial)}.")
    }

    private fun registrarMovimentoCaixaOffline(isSupply: Boolean) {
        // Checks run in this order: cashier rights, open cash, amount above zero, optional note,
        // then supervisor authorization. Counters and the movement record are written only after
        // the authorization returns a proof.
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (!isCashOpen()) {
            alert(
                Alert.AlertType.WARNING,
                "Abra o caixa antes de lançar ${if (isSupply) "suprimento" else "sangria"}.",
            )
            return
        }
        val tiv = TextInputDialog("0,00").apply {
            title = if (isSupply) "Suprimento" else "Sangria"
            headerText =
                if (isSupply) "Entrada de numerário no caixa" else "Retirada de numerário do caixa"
            contentText = "Valor (R$):"
        }
        val raw = tiv.showAndWait().orElse(null)?.trim().orEmpty()
        if (raw.isEmpty()) return
        // Rounded to 2 places before the zero check, so "0,004" becomes 0.00 and is refused.
        val amount = parseMoney(raw).setScale(2, RoundingMode.HALF_UP)
        if (amount <= BigDecimal.ZERO) {
            alert(Alert.AlertType.WARNING, "Informe valor maior que zero.")
            return
        }
        val reasonDialog = TextInputDialog().apply {
            title = if (isSupply) "Suprimento" else "Sangria"
            headerText = "Observação (opcional)"
            contentText = "Motivo:"
        }
        val note = reasonDialog.showAndWait().orElse("").trim()
        val createdAt = Instant.now().toString()
        val amountCanonical = amount.toPlainString()
        val movementType =
            if (isSupply) "supply" else "withdraw"
        // The same movementType, canonical amount and createdAt go to the authorization and into
        // the movement payload, so the proof belongs to those values. Cancelling returns null and
        // ends quietly.
        val outcome = promptCashierAuthorization(movementType, amountCanonical, createdAt) ?: return
        if (!outcome.ok || outcome.proof == null) {
            alert(Alert.AlertType.ERROR, outcome.error ?: "Autorização de supervisor obrigatória.")
            return
        }
        val metaKey = if (isSupply) "cash.supplies" else "cash.withdraws"
        // Running total for the shift: 50.00 already withdrawn plus 20.00 gives 70.00.
        setCashMeta(metaKey, cashMetaDecimal(metaKey).add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString())
        PdvOfflineAppContext.localStore.saveCashierMovement(
            OfflineCashierMovementPayloadV1(
                movementType = movementType,
                amount = amountCanonical,
                note = note,
                createdAt = createdAt,
                authorizedBy = outcome.proof.authorizerId,
                authMethod = outcome.proof.method,
                authNonce = outcome.proof.nonce,
                authProof = outcome.proof.hex,
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(
            Alert.AlertType.INFORMATION,
            "${if (isSupply) "Suprimento" else "Sangria"} lançado(a): R$ ${formatMoney(amount)}.",
        )
    }

    private fun promptCashierAuthorization(
        movementType: String,
        amountCanonical: String,
        createdAt: String,
    ): CashierOfflineAuthorization.Outcome? {
        // Returns null when no supervisor is synced or the dialog is cancelled. Otherwise it
        // returns the Outcome of CashierOfflineAuthorization.authorize, which the caller must
        // check for ok and a proof.
        val config = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val authorizers = config?.cashierAuthorizers.orEmpty()
        if (authorizers.isEmpty()) {
            alert(
                Alert.AlertType.WARNING,
                "Nenhum supervisor sincronizado. Sincronize o terminal com o ERP antes de lancar sangria ou suprimento.",
            )
            return null
        }
        val combo = ComboBox<CashierAuthorizerSnapshot>().apply {
            items.addAll(authorizers)
            // Supervisor names are shown, and typed text is matched back by exact name.
            converter = object : StringConverter<CashierAuthorizerSnapshot>() {
                override fun toString(entry: CashierAuthorizerSnapshot?): String = entry?.name.orEmpty()

                override fun fromString(text: String?): CashierAuthorizerSnapshot? =
                    authorizers.firstOrNull { it.name == text }
            }
            selectionModel.selectFirst()
            prefWidth = 280.0
        }
        val pinRadio = RadioButton("PIN de autorizacao")
        val passwordRadio = RadioButton("Senha da conta")
        val modeGroup = ToggleGroup()
        pinRadio.toggleGroup = modeGroup
        passwordRadio.toggleGroup = modeGroup
        pinRadio.isSelected = true
        val credField = PasswordField().apply {
            promptText = "PIN do supervisor"
            prefWidth = 280.0
        }
        // The prompt follows the chosen mode; the same field carries either credential.
        pinRadio.selectedProperty().addListener { _, _, selected ->
            credField.promptText = if (selected == true) "PIN do supervisor" else "Senha da conta"
        }
        val form = GridPane().apply {
            hgap = 8.0
            vgap = 8.0
            add(Label("Supervisor"), 0, 0)
            add(combo, 1, 0)
            add(Label("Como autorizar"), 0, 1)
            add(HBox(12.0, pinRadio, passwordRadio), 1, 1)
            add(Label("Credencial"), 0, 2)
            add(credField, 1, 2)
        }
        val dialog = Dialog<CashierOfflineAuthorization.Outcome?>().apply {
            title = "Autorizacao de supervisor"
            headerText = "Confirme sangria/suprimento com PIN ou senha da conta."
            dialogPane.content = form
            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        }
        dialog.setResultConverter { button ->
            if (button != ButtonType.OK) return@setResultConverter null
            // With no selection a null authorizer is passed; a non-numeric id becomes 0.
            val authorizer = combo.selectionModel.selectedItem?.let {
                CashierOfflineAuthorization.Authorizer(
                    it.id.toIntOrNull() ?: 0,
                    it.name,
                    it.hasPin,
                    it.pinHash,
                    it.passwordHash,
                )
            }
            CashierOfflineAuthorization.authorize(
                authorizer = authorizer,
                credential = credField.text.orEmpty(),
                methodRaw = if (passwordRadio.isSelected) "password" else "pin",
                movementType = movementType,
                amountCanonical = amountCanonical,
                createdAt = createdAt,
            )
        }
        return dialog.showAndWait().orElse(null)
    }

    /**
     * Conferência compacta: 2 colunas de meios (scroll), gaveta destacada.
     */
    private fun promptCloseCashCounts(
        expectedByMethod: Map<String, BigDecimal>,
    ): Map<String, BigDecimal>? {
        // Returns the counted amount per method key, or null on cancel. Each field starts at the
        // expected amount, so an untouched form gives zero differences.
        val methods = offlineClosureMethodLabels()
        val fields = LinkedHashMap<String, TextField>()
        val diffLabels = LinkedHashMap<String, Label>()
        val totalDiffLabel = Label()

        // Recomputes each difference as counted − expected, and their sum, on every keystroke.
        // Expected 100,00 and counted 95,50 give −4,50; blank fields count as zero.
        fun refreshPreview() {
            var sum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            for ((key, field) in fields) {
                val raw = field.text?.trim().orEmpty()
                val counted = if (raw.isEmpty()) BigDecimal.ZERO else parseMoney(raw).setScale(2, RoundingMode.HALF_UP)
                val expected = expectedByMethod[key] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                val diff = counted.subtract(expected).setScale(2, RoundingMode.HALF_UP)
                diffLabels[key]?.apply {
                    text = formatMoney(diff)
                    style = NexusStyle.offlineCountDiff(diff.signum() < 0, diff.signum() > 0, true)
                }
                sum = sum.add(diff).setScale(2, RoundingMode.HALF_UP)
            }
            totalDiffLabel.apply {
                text = "Dif. total meios: ${formatMoney(sum)}"
                style = NexusStyle.build {
                    textFill(if (sum.signum() == 0) Neutral.state else Brand.brandAccent)
                    weight(FontWeight.BOLD)
                    paddings(2, 6, 2, 6)
                }
            }
        }

        val grid = GridPane().apply {
            hgap = 5.0
            vgap = 2.0
        }
        grid.add(Label("Meio"), 0, 0)
        grid.add(Label("Sist."), 1, 0)
        grid.add(Label("Conf."), 2, 0)
        grid.add(Label("Dif."), 3, 0)
        grid.add(Label("Meio"), 4, 0)
        grid.add(Label("Sist."), 5, 0)
        grid.add(Label("Conf."), 6, 0)
        grid.add(Label("Dif."), 7, 0)

        methods.entries.forEachIndexed { index, (key, label) ->
            val expected = expectedByMethod[key] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            val tf = TextField(formatMoney(expected)).apply { prefWidth = 72.0 }
            val diffLbl = Label("0,00")
            fields[key] = tf
            diffLabels[key] = diffLbl
            tf.textProperty().addListener { _, _, _ -> refreshPreview() }

            // Two methods per row: even indexes on the left block, odd on the right one
            val col = if (index % 2 == 0) 0 else 4
            // Index 0 goes to row 1, left block; index 1 to row 1, right block (columns 4–7);
            // index 2 to row 2, left block.
            val row = 1 + index / 2
            grid.add(
                Label(
                    when (key) {
                        "cash" -> "$label (Gaveta)"
                        else -> label
                    },
                ),
                col,
                row,
            )
            grid.add(
                Label("R$ ${formatMoney(expected)}"),
                col + 1,
                row,
            )
            grid.add(tf, col + 2, row)
            grid.add(diffLbl, col + 3, row)
        }

        // Row after the last method row: 5 methods give 1 + 3 = row 4, and 4 methods give 1 + 2 =
        // row 3. The total spans all 8 columns.
        val previewRow = 1 + (methods.size + 1) / 2
        grid.add(totalDiffLabel, 0, previewRow, 8, 1)
        refreshPreview()

        val scroll = ScrollPane(grid).apply {
            isFitToWidth = true
            prefViewportHeight = 380.0
            maxHeight = 420.0
        }

        val dialog = Dialog<Map<String, BigDecimal>?>().apply {
            title = "Fechar caixa"
            headerText = "Conferência compacta — gaveta e comprovantes"
            dialogPane.content = scroll
            isResizable = true
            dialogPane.minHeight = 280.0
            // Capped at 92% of the primary screen height so the buttons stay reachable.
            dialogPane.maxHeight = Screen.getPrimary().visualBounds.height * 0.92
            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        }
        dialog.setResultConverter { button ->
            if (button != ButtonType.OK) return@setResultConverter null
            // Blank fields count as zero; other text goes through parseMoney and is rounded to 2
            // places.
            fields.mapValues { (_, tf) ->
                val raw = tf.text?.trim().orEmpty()
                if (raw.isEmpty()) BigDecimal.ZERO else parseMoney(raw).setScale(2, RoundingMode.HALF_UP)
            }
        }
        return dialog.showAndWait().orElse(null)
    }

    private fun fecharCaixaOffline() {
        // Nothing is written unless the operator confirms twice: once in the count dialog and once
        // in the confirmation alert.
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (!isCashOpen()) {
            alert(Alert.AlertType.INFORMATION, "Caixa já está fechado.")
            return
        }
        val openedAt = PdvOfflineAppContext.localStore.getSyncMeta("cash.opened_at").orEmpty()
        val initial = cashMetaDecimal("cash.initial")
        val supplies = cashMetaDecimal("cash.supplies")
        val withdraws = cashMetaDecimal("cash.withdraws")
        val cashSales = cashMetaDecimal("cash.sales")
        val pixSales = cashMetaDecimal("cash.pix_sales")
        val creditSales = cashMetaDecimal("cash.credit_sales")
        val debitSales = cashMetaDecimal("cash.debit_sales")
        // Card total is credit plus debit.
        val cardSales = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
        val grossSales = cashMetaDecimal("cash.gross_sales")
        val discounts = cashMetaDecimal("cash.discounts")
        val refunds = cashMetaDecimal("cash.refunds")
        val cancellations = cashMetaDecimal("cash.cancellations")
        // The shift-level refund and cancellation counters are compared with the cash ones, and
        // the larger value goes into the closing payload and the printout.
        val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
        val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
        // Expected drawer cash comes from the initial fund, supplies, cash sales, withdrawals,
        // refunds and cancellations through offlineCashDrawerExpected. Each other method expects
        // its own sales counter, or zero when it has none.
        val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
        val expectedByMethod = linkedMapOf<String, BigDecimal>()
        offlineClosureMethodLabels().keys.forEach { code ->
            expectedByMethod[code] = when (code) {
                "cash" -> expected
                else -> offlineMethodSalesMetaKey(code)?.let { cashMetaDecimal(it) } ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            }
        }
        val countedByMethod = promptCloseCashCounts(expectedByMethod) ?: return
        val counted = countedByMethod["cash"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        // Expected 350,00 and counted 340,00 give −10,00, which offlineCashDrawerResultLabel turns
        // into the result text.
        val diff = counted.subtract(expected).setScale(2, RoundingMode.HALF_UP)
        val resultado = offlineCashDrawerResultLabel(diff)
        val closedAt = Instant.now().toString()
        val pdvCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val operatorName = pdvCfg?.operatorUserName?.takeIf { !it.isNullOrBlank() }
        val companyName = pdvCfg?.companyName?.takeIf { !it.isNullOrBlank() } ?: "—"
        val confirm = Alert(Alert.AlertType.CONFIRMATION)
        confirm.title = "Fechamento de caixa"
        confirm.headerText = "Confirmar fechamento? $resultado"
        confirm.contentText = "Dinheiro previsto: R$ ${formatMoney(expected)} · contado: R$ ${formatMoney(counted)} · dif: R$ ${formatMoney(diff)}\n" +
            "PIX previsto: R$ ${formatMoney(pixSales)} · contado: R$ ${formatMoney(countedByMethod["pix"] ?: BigDecimal.ZERO)}\n" +
            "Cartão crédito previsto: R$ ${formatMoney(creditSales)} · contado: R$ ${formatMoney(countedByMethod["credit_card"] ?: BigDecimal.ZERO)}"
        val confirmResp = confirm.showAndWait()
        if (confirmResp.isEmpty || confirmResp.get() != ButtonType.OK) return

        // Every closure method gets a value, taken in this order: counted, else expected, else
        // zero. Each is written as a plain string with 2 decimals.
        val countedPayload = offlineClosureMethodLabels().keys.associateWith { code ->
            val amount = countedByMethod[code]
                ?: expectedByMethod[code]
                ?: BigDecimal.ZERO
            amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
        // Cash sales net of refunds and cancellations, floored at zero: 500 − 20 − 30 = 450, and
        // 40 − 50 gives 0.
        val cashNet = cashSales.subtract(refunds).subtract(cancellations).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val salesByMethodPayload = linkedMapOf(
            "cash" to cashNet.toPlainString(),
            "pix" to pixSales.toPlainString(),
            "credit_card" to creditSales.toPlainString(),
            "debit_card" to debitSales.toPlainString(),
        )
        // Other known methods are added from their counters without replacing the four entries set
        // above.
        offlineKnownMethodSalesMetaKeys().forEach { (code, key) ->
            if (!salesByMethodPayload.containsKey(code)) {
                salesByMethodPayload[code] = cashMetaDecimal(key).toPlainString()
            }
        }
        PdvOfflineAppContext.localStore.saveCashierShiftClosed(
            OfflineCashierShiftClosedPayloadV1(
            openedAt = openedAt,
            closedAt = closedAt,
            initialCash = initial.toPlainString(),
            supplies = supplies.toPlainString(),
            withdraws = withdraws.toPlainString(),
            cashSales = cashSales.toPlainString(),
            expectedCash = expected.toPlainString(),
            countedCash = counted.toPlainString(),
            difference = diff.toPlainString(),
            countedByMethod = countedPayload,
            grossSales = grossSales.toPlainString(),
            refunds = refundsAll.toPlainString(),
            cancellations = cancellationsAll.toPlainString(),
            operatorName = operatorName,
            salesByMethod = salesByMethodPayload,
        ),
        )
        // Net sales = gross − discounts, floored at zero.
        val netSales = grossSales.subtract(discounts).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        PdvOfflineAppContext.localStore.saveReducaoZ(
            OfflineReducaoZPayloadV1(
            generatedAt = closedAt,
            openedAt = openedAt,
            closedAt = closedAt,
            grossSales = grossSales.toPlainString(),
            discounts = discounts.toPlainString(),
            netSales = netSales.toPlainString(),
            cashSales = cashSales.toPlainString(),
            supplies = supplies.toPlainString(),
            withdraws = withdraws.toPlainString(),
            expectedCash = expected.toPlainString(),
        ),
        )
        // The shift is marked closed only after both payloads have been saved.
        setCashMeta("cash.open", "0")
        setCashMeta("cash.last_reducao_z_at", closedAt)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        val reportLines = buildList {
            add("NAO E DOCUMENTO FISCAL (SEFAZ)")
            add("Empresa: $companyName")
            add("Operador: ${operatorName ?: "—"}")
            add("Abertura: ${openedAt.ifBlank { "—" }}")
            add("Fechamento: $closedAt")
            add("Reducao Z interna do turno (nao fiscal)")
            add("ENTRADAS")
            add("Fundo de troco: R$ ${formatMoney(initial)}")
            add("Suprimentos: R$ ${formatMoney(supplies)}")
            add("Faturamento bruto: R$ ${formatMoney(grossSales)}")
            add("SAIDAS")
            add("Sangrias: R$ ${formatMoney(withdraws)}")
            add("Estornos/cancelamentos/devolucoes: R$ ${formatMoney(refundsAll.add(cancellationsAll))}")
            add("Faturamento liquido: R$ ${formatMoney(netSales)}")
            add("CONCILIACAO")
            offlineClosureMethodLabels().forEach { (code, label) ->
                val system = expectedByMethod[code] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                val countedMethod = countedByMethod[code] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                val methodDiff = countedMethod.subtract(system).setScale(2, RoundingMode.HALF_UP)
                val cashTag = if (code == "cash") " [GAVETA]" else ""
                add("$label$cashTag  sist ${formatMoney(system)}  conf ${formatMoney(countedMethod)}  dif ${formatMoney(methodDiff)}")
            }
            add("DINHEIRO/GAVETA")
            add("Sistema R$ ${formatMoney(expected)}  Conferido R$ ${formatMoney(counted)}  Diferenca R$ ${formatMoney(diff)}")
            add("RESULTADO: $resultado")
        }
        // Choosing 2 prints the report on the receipt printer; cancelling counts as 1.
        val done = ChoiceDialog(1, listOf(1, 2))
        done.title = "Fechamento de caixa"
        done.headerText = "Fechamento concluído. $resultado"
        done.contentText = "1=Somente concluir  2=Imprimir fechamento na bobina"
        val printOpt = done.showAndWait().orElse(1)
        if (printOpt == 2) {
            // Prints the report lines built above and shows the printer's message unchanged.
            val msg = ReceiptPrinter.printOperationalReceipt("FECHAMENTO DE CAIXA", reportLines)
            alert(Alert.AlertType.INFORMATION, msg)
        } else {
            alert(Alert.AlertType.INFORMATION, "Fechamento concluído. $resultado")
        }
    }
    private fun startStatusClock() {
        // Stops any earlier timeline, runs one tick at once, then ticks every second; each tick
        // updates the time and the status details.
        statusClockTimeline?.stop()
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
        val tick = Runnable {
            statusTimeLabel.text = LocalDateTime.now().format(fmt)
            refreshStatusBarDetails()
        }
        tick.run()
        statusClockTimeline = Timeline(
            KeyFrame(
                Duration.seconds(1.0),
                { 
                    tick.run()
                },
            ),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
    }

    private fun updateFooterSummary() {
        // Net = subtotal − effectiveCartDiscount, floored at zero and rounded to 2 places. A
        // subtotal of 100 with discounts of 30 + 80 is capped at 100, so the net is 0,00.
        val sub = cartLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.lineTotal()) }
        val disc = effectiveCartDiscount(sub)
        val net = sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        // Counts lines that need lot or serial data and are not complete yet; when there are none,
        // the footer shows Rastreabilidade OK in green.
        val traceabilityPending = cartLines.count { it.requiresTraceability && !it.isTraceabilityComplete() }
        footerItemsLabel.text = "Itens: ${cartLines.size}"
        footerDiscountLabel.text = "Desconto R$ ${formatMoney(disc)}"
        // The surcharge is always shown as zero.
        footerAdditionLabel.text = "Acrescimo R$ 0,00"
        if (traceabilityPending > 0) {
            footerTraceabilityPendingLabel.text = "${traceabilityPending} item${if (traceabilityPending == 1) "" else "s"} com rastreabilidade pendente"
            footerTraceabilityPendingLabel.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #b45309;"
        } else {
            footerTraceabilityPendingLabel.text = "Rastreabilidade OK"
            footerTraceabilityPendingLabel.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #166534;"
        }
        footerTraceabilityPendingLabel.isVisible = true
        footerTraceabilityPendingLabel.isManaged = true
        footerGrandTotalLabel.text = "TOTAL R$ ${formatMoney(net)}"
        refreshFinalizeButtonState()
    }

    private fun setupCartTableColumns() {
        val colIdx = TableColumn<CartLine, Int>("#").apply {
            prefWidth = 42.0
            // 1-based position found with indexOf; 0 when the line is no longer in the list.
            setCellValueFactory { cv ->
                val i = cartLines.indexOf(cv.value)
                ReadOnlyObjectWrapper(if (i >= 0) i + 1 else 0)
            }
            setCellFactory {
                object : TableCell<CartLine, Int>() {
                    override fun updateItem(item: Int?, empty: Boolean) {
                        super.updateItem(item, empty)
                        text = if (empty || item == null) null else item.toString()
                    }
                }
            }
        }
        val colCode = TableColumn<CartLine, String>("Cód.").apply {
            prefWidth = 64.0
            setCellValueFactory { ReadOnlyObjectWrapper(it.value.productId) }
        }
        val colDesc = TableColumn<CartLine, String>("Descrição").apply {
            prefWidth = 190.0
            setCellValueFactory { ReadOnlyObjectWrapper(it.value.name) }
            setCellFactory {
                object : TableCell<CartLine, String>() {
                    override fun updateItem(item: String?, empty: Boolean) {
                        super.updateItem(item, empty)
                        text = if (empty) null else item
                    }
                }
            }
        }
        val colQty = TableColumn<CartLine, BigDecimal>("QTD").apply {
            prefWidth = 90.0
            setCellValueFactory { ReadOnlyObjectWrapper(it.value.quantity) }
            setCellFactory {
                object : TableCell<CartLine, BigDecimal>() {
                    override fun updateItem(item: BigDecimal?, empty: Boolean) {
                        super.updateItem(item, empty)
                        text = if (empty || item == null) null else item.stripTrailingZeros().toPlainString()
                    }
                }
            }
        }
        val colUn = TableColumn<CartLine, String>("UN").apply {
            prefWidth = 48.0
            // The unit column always shows "UN".
            setCellValueFactory { ReadOnlyObjectWrapper("UN") }
        }
        val colUnit = TableColumn<CartLine, String>("R$").apply {
            prefWidth = 84.0
            setCellValueFactory { ReadOnlyObjectWrapper(formatMoney(it.value.unitPrice)) }
            setCellFactory {
                object : TableCell<CartLine, String>() {
                    override fun updateItem(item: String?, empty: Boolean) {
                        super.updateItem(item, empty)
                        text = if (empty) null else item
                    }
                }
            }
        }
        val colTot = TableColumn<CartLine, String>("Total").apply {
            prefWidth = 82.0
            setCellValueFactory { ReadOnlyObjectWrapper(formatMoney(it.value.lineTotal())) }
            setCellFactory {
                object : TableCell<CartLine, String>() {
                    override fun updateItem(item: String?, empty: Boolean) {
                        super.updateItem(item, empty)
                        text = if (empty) null else item
                    }
                }
            }
        }
        val colTrace = TableColumn<CartLine, Unit>("Rast.").apply {
            prefWidth = 76.0
            setCellFactory {
                object : TableCell<CartLine, Unit>() {
                    override fun updateItem(item: Unit?, empty: Boolean) {
                        super.updateItem(item, empty)
                        val line = tableRow?.item
                        // Only lines that require lot/serial get the button; it reopens the dialog
                        // for the current quantity when the data is still incomplete.
                        graphic = if (empty || line == null || !line.requiresTraceability) null else Button(if (line.isTraceabilityComplete()) "OK" else "Informar").apply {
                            setOnAction {
                                ensureTraceabilityForQuantity(line, line.quantity)
                                // Refreshing the table lets the button switch from "Informar" to
                                // "OK" once the data is complete.
                                updateTotal(refreshTable = true)
                            }
                        }
                    }
                }
            }
        }
        val colRem = TableColumn<CartLine, Unit>("").apply {
            prefWidth = 56.0
            setCellFactory {
                object : TableCell<CartLine, Unit>() {
                    override fun updateItem(item: Unit?, empty: Boolean) {
                        super.updateItem(item, empty)
                        // Remove and traceability columns have no value factory, so they read the line from
                        // the table row instead of from the item.
                        val line = tableRow?.item
                        graphic = if (empty || line == null) null else Button("Remover").apply {
                            setOnAction { cartLines.remove(line) }
                        }
                    }
                }
            }
        }
        cartTable.columns.setAll(colIdx, colCode, colDesc, colQty, colUn, colUnit, colTot, colTrace, colRem)
        cartColIdx = colIdx
        cartColCode = colCode
        cartColUn = colUn
    }

    /**
     * Esconde colunas auxiliares em janelas muito estreitas do carrinho: em
     * 560px escondemos "#" e "UN"; em 480px tambem ocultamos "Cod.".
     */
    private fun applyCartColumnVisibility(checkoutWidth: Double) {
        // Widths up to 1 px mean the panel is not laid out yet; visibility is left unchanged.
        if (checkoutWidth <= 1.0) return
        val veryNarrow = checkoutWidth <= 480.0
        val narrow = checkoutWidth <= 560.0
        // At 520 px the index and unit columns are hidden; at 470 px the code column is hidden
        // too; at 600 px all columns show.
        cartColIdx?.isVisible = !narrow
        cartColUn?.isVisible = !narrow
        cartColCode?.isVisible = !veryNarrow
    }

    private fun configureCustomerTypeahead() {
        // Typing restarts the 320 ms debounce, choosing an item restores the editor from the
        // selection, and losing focus commits or clears the typed text.
        customerCombo.isEditable = true
        customerCombo.editor.promptText = "Nome ou CPF/CNPJ..."
        customerCombo.converter = object : StringConverter<NamedOption>() {
            override fun toString(option: NamedOption?) = option?.label ?: ""

            // Returns the option whose label matches exactly, ignoring case, or else the current
            // selection; empty text gives null.
            override fun fromString(string: String?): NamedOption? {
                val typed = string?.trim().orEmpty()
                if (typed.isEmpty()) return null
                return allCustomerOptions.firstOrNull { it.label.equals(typed, ignoreCase = true) }
                    ?: customerCombo.selectionModel.selectedItem
            }
        }

        configureComboToShowFullText(customerCombo, { it?.label.orEmpty() }, nullText = "")

        customerCombo.editor.apply {
            style = "-fx-font-size: 13px; " +
                "-fx-text-fill: #111111; " +
                "-fx-font-weight: normal; " +
                "-fx-opacity: 1; " +
                "-fx-background-color: #ffffff;"
        }
        customerCombo.visibleRowCount = 12
        customerSearchDebounce.setOnFinished { refreshCustomerSuggestionsFromEditor(true) }

        customerCombo.editor.textProperty().addListener { value, oldText, newText ->
            if (!customerComboProgrammaticUpdate) {
                customerSearchDebounce.playFromStart()
            }
        }

        customerCombo.setOnAction {
            if (!customerComboProgrammaticUpdate) {
                restoreCustomerEditorFromSelection()
                updateCustomerCheckoutFootnote()
            }
        }

        customerCombo.focusedProperty().addListener { value, oldFocused, focused ->
            if (!focused) {
                customerSearchDebounce.stop()
                commitCustomerFieldOnBlur()
                updateCustomerCheckoutFootnote()
            }
        }

        // The combo starts with an empty editor, no items and no selection.
        resetCustomerSearchField()
    }

    private fun refreshCustomerOptions(opts: List<NamedOption>, previousId: String?) {
        // A selected customer missing from the new list (e.g. found in the ERP search or just
        // created) is kept, so the sale does not fall back to walk-in.
        val keptOption = allCustomerOptions.firstOrNull { prev ->
            prev.id == previousId?.trim() && opts.none { it.id == prev.id }
        }
        // A previous customer found only through an ERP search, for example id 57, is appended to
        // the snapshot list, so it can still be selected below.
        allCustomerOptions = if (keptOption != null) opts + keptOption else opts
        val id = previousId?.trim()
        val match = if (!id.isNullOrEmpty() && id != "0") {
            allCustomerOptions.firstOrNull { it.id == id }
        } else {
            null
        }
        val currentEditorText = customerCombo.editor.text.orEmpty().trim()
        val currentLabel = (customerCombo.selectionModel.selectedItem?.label).orEmpty().trim()
        // Typing means non-empty editor text that differs from the selected label. In that case
        // the text and caret are kept instead of being overwritten by the selection.
        val userIsTyping = currentEditorText.isNotEmpty() &&
            !currentEditorText.equals(currentLabel, ignoreCase = true)

        // The flag stops the editor and action listeners from treating these changes as user
        // input.
        customerComboProgrammaticUpdate = true
        try {
            when {
                match != null -> {
                    customerCombo.items.setAll(allCustomerOptions)
                    customerCombo.selectionModel.select(match)
                    if (userIsTyping) {
                        customerCombo.editor.text = currentEditorText
                        customerCombo.editor.positionCaret(currentEditorText.length)
                    } else {
                        restoreCustomerEditorFromSelection()
                    }
                }

                userIsTyping -> {
                    customerCombo.editor.text = currentEditorText
                    customerCombo.editor.positionCaret(currentEditorText.length)
                    refreshCustomerSuggestionsFromEditor(scheduleRemote = false)
                }

                else -> resetCustomerSearchField()
            }
            updateCustomerCheckoutFootnote()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private fun selectCustomerOptionById(id: String) {
        // Does nothing if the id is not in allCustomerOptions, so callers with a new customer
        // merge its row first, as showNewCustomerDialog does.
        val match = allCustomerOptions.firstOrNull { it.id == id.trim() } ?: return
        customerComboProgrammaticUpdate = true
        try {
            if (customerCombo.items.none { it.id == match.id }) {
                customerCombo.items.setAll(allCustomerOptions)
            }
            customerCombo.selectionModel.select(match)
            restoreCustomerEditorFromSelection()
            updateCustomerCheckoutFootnote()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private fun refreshCustomerSuggestionsFromEditor(scheduleRemote: Boolean = true) {
        val typedRaw = customerCombo.editor.text.orEmpty()
        val typed = typedRaw.trim()
        val committed = customerCombo.selectionModel.selectedItem
        val committedLabel = committed?.label.orEmpty().trim()
        // The CustomerSearchUiLogic rules decide whether to show suggestions, whether to filter
        // locally, and whether the typed text must be kept while typing.
        val showSuggestions = CustomerSearchUiLogic.shouldShowSuggestions(typedRaw)
        val filtering = CustomerSearchUiLogic.shouldApplyLocalFilter(typedRaw, committedLabel)
        val preserving = CustomerSearchUiLogic.preserveEditorTextWhileTyping(typedRaw, committedLabel)

        // Below the suggestion threshold the list is hidden. Typed text is kept while filtering or
        // preserving, and empty text clears the customer.
        if (!showSuggestions) {
            customerComboProgrammaticUpdate = true
            try {
                customerCombo.items.setAll(emptyList())
                customerCombo.hide()
                when {
                    filtering || preserving -> {
                        customerCombo.editor.text = typedRaw
                        customerCombo.editor.positionCaret(typedRaw.length)
                    }
                    typed.isEmpty() -> {
                        customerCombo.selectionModel.clearSelection()
                        customerCombo.editor.text = ""
                    }
                }
            } finally {
                customerComboProgrammaticUpdate = false
            }
            updateCustomerCheckoutFootnote()
            return
        }

        // The local filter keeps at most 80 matches, in list order.
        var filtered = allCustomerOptions
            .asSequence()
            .filter { CustomerSearchUiLogic.customerOptionMatches(it, typed) }
            .take(80)
            .toList()
        // While filtering, the committed customer is kept at the top so its selection is not lost
        // from the list.
        if (filtering && committed != null && committed.id != "0" && filtered.none { it.id == committed.id }) {
            filtered = listOf(committed) + filtered
        }

        customerComboProgrammaticUpdate = true
        try {
            customerCombo.items.setAll(filtered)
            customerCombo.editor.text = typedRaw
            customerCombo.editor.positionCaret(typedRaw.length)
            if (filtering || preserving) {
                customerCombo.selectionModel.clearSelection()
            }
        } finally {
            customerComboProgrammaticUpdate = false
        }

        // If the editor text has changed by the next pulse and no programmatic update is running,
        // the typed snapshot and caret are put back.
        val snapshot = typedRaw
        Platform.runLater {
            if (!customerComboProgrammaticUpdate && customerCombo.editor.text != snapshot) {
                customerComboProgrammaticUpdate = true
                try {
                    customerCombo.editor.text = snapshot
                    customerCombo.editor.positionCaret(snapshot.length)
                } finally {
                    customerComboProgrammaticUpdate = false
                }
            }
        }

        // The popup opens only when there are matches and the combo has focus.
        if (filtered.isNotEmpty() && customerCombo.isFocused) {
            customerCombo.show()
        }
        // Busca remota so quando o chamador pede (scheduleRemote) e o filtro local esta ativo.
        if (scheduleRemote && filtering) {
            dispatchRemoteCustomerSearch(typed)
        }
        updateCustomerCheckoutFootnote()
    }

    private fun dispatchRemoteCustomerSearch(typed: String) {
        // Without an ERP client there is no remote search.
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        customerRemoteSearchRequestId++
        val req = customerRemoteSearchRequestId
        Thread {
            // Runs on a daemon thread and asks for at most 48 rows; failures are ignored.
            val r = client.searchCustomersForCheckout(typed, 48)
            if (r is CustomerSearchResult.Success) {
                Platform.runLater {
                    // The reply is dropped when a newer search or a reset changed the id, or when
                    // the editor no longer holds the searched text.
                    if (req != customerRemoteSearchRequestId) return@runLater
                    val t = customerCombo.editor.text?.trim()
                    if (t != typed) return@runLater
                    mergeRemoteCustomerRows(r.rows)
                    // Sem novo fetch: o resultado da API já foi mesclado.
                    refreshCustomerSuggestionsFromEditor(scheduleRemote = false)
                }
            }
        }.apply {
            isDaemon = true
            name = "pdv-customer-search-erp"
        }.start()
    }

    /** Máscara de CPF (11 dígitos) ou CNPJ (14 dígitos); outros valores voltam apenas aparados. */
    private fun formatBrazilianCustomerDocument(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when (digits.length) {
            // 11 digits: "12345678901" becomes "123.456.789-01".
            11 -> "${digits.substring(0, 3)}.${digits.substring(3, 6)}.${digits.substring(6, 9)}-${digits.substring(9)}"
            // 14 digits: "12345678000199" becomes "12.345.678/0001-99". Any other length returns
            // the trimmed input.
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
            if (id.isEmpty() || byId.containsKey(id)) continue
            val docClean = r.document.trim()
            val docFormatted = formatBrazilianCustomerDocument(docClean).takeIf { it.isNotBlank() }
            val label = when {
                docFormatted != null && id != "0" -> "${r.name.trim()} - $docFormatted"
                else -> r.name.trim()
            }
            val search = "${r.name} $docClean ${docClean.filter { it.isDigit() }}"
            byId[id] = NamedOption(id, label, search)
            changed = true
        }
        if (changed) {
            allCustomerOptions = byId.values.sortedBy { it.label }
        }
    }

    private fun restoreCustomerEditorFromSelection() {
        val s = customerCombo.selectionModel.selectedItem
        // Walk-in and no selection leave the editor empty.
        customerCombo.editor.text = if (s != null && s.id != "0") s.label else ""
    }

    // On blur, empty text clears the customer, and text equal to the selected label keeps it. With
    // a selection and enough text, an exact label match is selected. In every other case the
    // selection is dropped and the typed text stays.
    private fun commitCustomerFieldOnBlur() {
        val typed = customerCombo.editor.text?.trim().orEmpty()
        val sel = customerCombo.selectionModel.selectedItem
        fun clearSelectionKeepingEditorText(text: String) {
            customerComboProgrammaticUpdate = true
            try {
                customerCombo.selectionModel.clearSelection()
                customerCombo.editor.text = text
            } finally {
                customerComboProgrammaticUpdate = false
            }
        }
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
        // Empty and "0" ids are never stored.
        if (w.isEmpty() || w == "0") return
        PdvOfflineAppContext.localStore.setSyncMeta("pdv_selected_warehouse_id", w)
    }

    private fun persistSelectedWarehouseAndResyncCatalog(warehouseId: String) {
        val w = warehouseId.trim()
        if (w.isEmpty() || w == "0") return
        val prev = PdvOfflineAppContext.localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim().orEmpty()
        persistSelectedWarehouseQuiet(w)
        // The same warehouse only reruns the search.
        if (prev == w) {
            Platform.runLater { runSearch() }
            return
        }
        // A different warehouse sets catalog_last_sync_token to "0" and asks for a background
        // sync; the search then runs on the rows already stored.
        PdvOfflineAppContext.localStore.setSyncMeta("catalog_last_sync_token", "0")
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        Platform.runLater { runSearch() }
    }

    private fun ComboBox<NamedOption>.selectNamedOptionByIdOrFirst(previousId: String?) {
        val id = previousId?.trim().orEmpty()
        // The previous id wins if it is still in the list; otherwise the first item is selected,
        // and an empty list selects nothing.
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

    private fun refreshConfigFromStore() {
        val rawConfigJson = PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot")
        val snap = PdvConfigSnapshot.fromJsonOrNull(rawConfigJson)
        // String equality with the last applied JSON decides whether anything needs rebuilding.
        val configUnchanged = rawConfigJson == lastAppliedConfigJson

        // No usable snapshot: enter the loading state, ask once for a sync and reset the checkout
        // to defaults.
        if (snap == null) {
            setCheckoutConfigLoadingState(true)
            requestInitialConfigSyncIfNeeded()
            // Repeated polls with no usable snapshot only refresh the status bar, so the defaults
            // are not rebuilt every 4 s.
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
            // Only the placeholder representada is offered, and the representantes list is
            // emptied.
            representadaSaleCombo.items.setAll(RepresentadaConfigOption("0", "Selecione uma representada...", ""))
            representadaSaleCombo.selectionModel.selectFirst()
            representanteSaleCombo.items.clear()
            runSearch()
            refreshStatusBarDetails()
            return
        }

        // A parsed snapshot clears the flag, so a later missing snapshot can request a sync again.
        initialConfigSyncRequested = false
        setCheckoutConfigLoadingState(false)
        // Unchanged JSON after a successful apply only refreshes the status bar.
        if (configUnchanged && !lastAppliedConfigWasNull) {
            refreshStatusBarDetails()
            return
        }
        lastAppliedConfigWasNull = false
        lastAppliedConfigJson = rawConfigJson

        // Selections are captured before the lists are replaced, so they can be restored by id.
        val prevCustomerId = customerCombo.selectionModel.selectedItem?.id
        // With no selected warehouse, as on the first apply after start, the id stored in
        // pdv_selected_warehouse_id is used.
        val prevWarehouseId = warehouseCombo.selectionModel.selectedItem?.id
            ?: PdvOfflineAppContext.localStore.getSyncMeta("pdv_selected_warehouse_id")
        val prevRepresentadaId = representadaSaleCombo.selectionModel.selectedItem?.id
        val prevRepresentanteId = representanteSaleCombo.selectionModel.selectedItem?.id
        // Any drawer mode other than "none" shows the drawer info and pulse buttons.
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
            // The flag keeps the warehouse listener from persisting and resyncing during this
            // selection. The chosen id is saved quietly right after, without resetting the
            // catalogue token.
            warehouseComboProgrammaticUpdate = true
            warehouseCombo.selectNamedOptionByIdOrFirst(prevWarehouseId)
            warehouseComboProgrammaticUpdate = false
            warehouseCombo.isDisable = false
            warehouseCombo.selectionModel.selectedItem?.id?.let { persistSelectedWarehouseQuiet(it) }
        } else {
            // With no warehouse, a placeholder with an empty id is shown and the combo is
            // disabled; finalizeSale and saveQuotationFromCart then refuse to proceed.
            warehouseComboProgrammaticUpdate = true
            warehouseCombo.items.setAll(listOf(NamedOption("", "Nenhum depósito cadastrado")))
            warehouseCombo.selectionModel.selectFirst()
            warehouseComboProgrammaticUpdate = false
            warehouseCombo.isDisable = true
        }
        refreshCategoryFilterCombo()
        // A single company-fallback entry is offered alone; otherwise a placeholder with id "0"
        // comes first, so the operator must pick a representada before a sale.
        representadaSaleCombo.items.setAll(
            if (snap.representadas.size == 1 && snap.representadas.first().isCompanyFallback) {
                snap.representadas
            } else {
                listOf(RepresentadaConfigOption("0", "Selecione uma representada...", "")) + snap.representadas
            },
        )
        representadaSaleCombo.selectRepresentadaOptionByIdOrFirst(prevRepresentadaId)
        refreshRepresentantesCombo(prevRepresentanteId)
        runSearch()
        // Payment methods come from the snapshot labels in their order; without labels the
        // defaults are used, plus cashback when its module is active.
        availablePayments = if (snap.paymentMethodLabels.isNotEmpty()) {
            snap.paymentMethodLabels.entries.map { PaymentChoice(it.key, it.value) }
        } else {
            val base = defaultPaymentChoices()
            if (snap.cashbackModuleActive) base + PaymentChoice("cashback", "Cashback") else base
        }
        // Rows are created or their combos refilled, and a single row's amount is aligned to the
        // net. The hints, chips and credit panel then follow the new methods.
        ensurePaymentRowsInitialized()
        refreshPaymentCombosOnly()
        syncPaymentAmountsIfSingleRow()
        refreshPixCheckoutHint()
        rebuildPaymentChipsRow()
        refreshCreditInstallmentCapsAllRows()
        refreshCreditDetailsPanel()
        cashbackBtn.isVisible = snap.cashbackModuleActive
        cashbackBtn.isManaged = snap.cashbackModuleActive
        // Runs after the payment setup, so for sellers the forced quotation mode is the final
        // state of this apply.
        applySellerOnlyProfile(snap)
        refreshStatusBarDetails()
    }

    private fun refreshCategoryFilterCombo() {
        val fromDb = PdvOfflineAppContext.localStore.distinctCatalogCategories()
        val items = ArrayList<String>()
        items.add("Todas")
        items.addAll(fromDb)
        categoryFilterCombo.items.setAll(items)
        // Selects the first item only when nothing is selected after the list change.
        if (categoryFilterCombo.selectionModel.selectedIndex < 0) {
            categoryFilterCombo.selectionModel.selectFirst()
        }
    }

    private fun refreshRepresentantesCombo(preserveRepresentanteId: String? = null) {
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        ) ?: return
        val representadaId = representadaSaleCombo.selectionModel.selectedItem?.id?.trim().orEmpty()
        // With no representada, or the placeholder "0", all representantes are shown; otherwise
        // only those of the selected representada. A placeholder "0" always comes first; a
        // preserved id that is still listed is selected, otherwise the placeholder is.
        val filtered = if (representadaId.isEmpty() || representadaId == "0") {
            snap.representantes
        } else {
            snap.representantes.filter { it.representadaId == representadaId }
        }
        representanteSaleCombo.items.setAll(
            listOf(RepresentanteOption("0", "Selecione um representante...", "0")) + filtered,
        )
        val pid = preserveRepresentanteId?.trim().orEmpty()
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
        // Returns (id, official name, trade name) for the store search. It returns three nulls,
        // meaning no filter, for the company fallback, when the snapshot has no representadas, or
        // when the placeholder is selected.
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val sel = representadaSaleCombo.selectionModel.selectedItem
        val rid = sel?.id?.trim().orEmpty()
        if (sel?.isCompanyFallback == true) return Triple(null, null, null)
        if (snap != null && snap.representadas.isNotEmpty()) {
            if (rid.isEmpty() || rid == "0") return Triple(null, null, null)
            val nome = sel?.nome?.trim()
            // Blank trade names are sent as null.
            val nf = sel?.nomeFantasia?.trim()?.takeIf { it.isNotEmpty() }
            return Triple(rid, nome, nf)
        }
        return Triple(null, null, null)
    }

    private fun runSearch() {
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        // At most 120 rows, with the category, representada and positive-stock filters applied.
        val rows = PdvOfflineAppContext.localStore.searchCatalog(
            searchField.text,
            120,
            cat,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        // Cards are rebuilt from scratch on every search.
        productGrid.children.clear()
        rows.forEach { productGrid.children.add(buildProductCard(it)) }
        // Before the first layout the viewport has no width, so the scroll pane's own width is
        // used instead.
        layoutProductGridCards(catalogScroll.viewportBounds.width.takeIf { it > 0.0 } ?: catalogScroll.width)
        updateCatalogRepresentadaHint(repF, catalogEmpty = rows.isEmpty())
        updateCatalogFilteredCountLabel(cat, repF, repNomeOficial, repNf)
    }

    /** Reinicia o debounce da busca enquanto o utilizador digita. */
    private fun scheduleSearchWhileTyping() {
        searchAutoDebounce.stop()
        searchAutoDebounce.playFromStart()
    }

    /**
     * Devolve o foco à busca quando nenhum campo de edição ou combo está focado —
     * ajuda pistola USB de código de barras.
     */
    /** Pesquisa no catálogo local (SQLite): todos os gatilhos da busca passam por aqui. */
    private fun searchSql(search: () -> Unit) {
        search()
    }

    /** Operador a digitar noutro campo de texto ou combo: a busca não rouba o foco. */
    private fun isTypingInInputArea(): Boolean {
        val owner = scene?.focusOwner
        // The search field is itself a TextInputControl; the refocus timeline calls this only when
        // that field is not focused.
        return owner is TextInputControl || owner is ComboBox<*>
    }

    private fun keepScannerSearchFocusedIfIdle() {
        if (!isVisible || scene == null || !searchField.isVisible) return
        val owner = scene.focusOwner
        val isDialogBlockingScanner =
            owner is TextInputControl || owner is ComboBox<*>
        if (isDialogBlockingScanner) return
        if (!searchField.isFocused) searchField.requestFocus()
    }

    // Every call records the id and the time, so a burst of reads keeps being dropped while each
    // read is less than 250 ms after the one before. Id 42 at t=1000 is added, at t=1200 it is
    // dropped, and at t=1500 it is added.
    private fun shouldIgnoreDuplicateScannerAdd(productId: String): Boolean {
        val id = productId.trim()
        if (id.isEmpty()) return false
        val now = System.currentTimeMillis()
        val duplicate = id == lastScannerProductId && (now - lastScannerProductAtMs) < 250L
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
        val w = (if (availableWidth.isNaN() || availableWidth <= 0.0) catalogScroll.prefWidth else availableWidth).coerceAtLeast(320.0) - 4.0
        val gap = 8.0
        val targetCardW = 190.0
        val cols = floor((w + gap) / (targetCardW + gap)).toInt().coerceIn(2, 8)
        val cardW = ((w - gap * (cols - 1)) / cols).coerceIn(150.0, 230.0)
        productGrid.prefWrapLength = w
        productGrid.hgap = gap
        productGrid.vgap = gap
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

    private fun runSearchOrAddUnique() {
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        val qRaw = searchField.text.trim()
        // "<qtd>*<código>" adiciona a quantidade direto quando o código é único
        val m = Regex("^\\s*(\\d{1,4})\\s*\\*\\s*(.+?)\\s*$").matchEntire(qRaw)
        if (m != null) {
            // A quantity of 0 becomes 1.
            val qty = m.groupValues[1].toIntOrNull()?.coerceAtLeast(1) ?: 1
            val code = m.groupValues[2].trim()
            if (code.isNotEmpty()) {
                val one = PdvOfflineAppContext.localStore.searchCatalog(
                    code, 3, cat, repF, repNomeOficial, repNf, onlyPositiveStockCheck.isSelected,
                )
                // If the code is not unique, nothing is added here and the whole text, prefix
                // included, falls through to the normal search below.
                if (one.size == 1) {
                    // Each unit goes through addProductToCart separately, so "5*123" makes five
                    // add calls, not one call with quantity 5. The units after the first are meant,
                    // so the scanner guard must not drop them as repeated reads.
                    repeat(qty) {
                        if (it > 0) lastScannerProductId = ""
                        addProductToCart(one[0])
                    }
                    searchField.clear()
                    runSearch()
                    searchField.requestFocus()
                    return
                }
            }
        }
        // Blank text just refreshes the grid.
        if (qRaw.isBlank()) {
            runSearch()
            return
        }
        val matches = PdvOfflineAppContext.localStore.searchCatalog(
            qRaw, 5, cat, repF, repNomeOficial, repNf, onlyPositiveStockCheck.isSelected,
        )
        // If exactly one of up to 5 matches is found, it is added as one unit; two or more, or
        // none, only refresh the grid with the typed text.
        if (matches.size == 1) {
            addProductToCart(matches[0])
            searchField.clear()
            runSearch()
            searchField.requestFocus()
        } else {
            runSearch()
            searchField.requestFocus()
        }
    }

    private fun buildProductCard(row: CatalogProductRow): VBox {
        val img = ImageView().apply {
            fitWidth = 88.0
            fitHeight = 88.0
            isPreserveRatio = true
            isSmooth = true
            styleClass.add("pdv-product-card-image")
            style = "-fx-background-color: #e5e7eb;"
            image = fallbackProductImage
        }
        // The fallback image stays unless the URL resolves and loads. An immediate error, or one
        // reported later through the exception property, swaps the fallback back in.
        val raw = row.effectiveProductImageUrl()
        if (raw.isNotEmpty()) {
            try {
                val resolved = CatalogImageUrlResolver.resolve(raw, PdvOfflineAppContext.erpBaseUrl)
                if (resolved.isEmpty()) {
                    img.image = fallbackProductImage
                } else {
                    val loaded = loadCatalogImage(row.remoteId, resolved)
                    if (loaded == null) {
                        img.image = fallbackProductImage
                    } else {
                        img.image = loaded
                        if (loaded.isError) {
                            img.image = fallbackProductImage
                        } else {
                            loaded.exceptionProperty().addListener { _, _, ex ->
                                if (ex != null) {
                                    img.image = fallbackProductImage
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                img.image = fallbackProductImage
            }
        }
        val brand = row.optionalStringFromRaw(*arrayOf("brand", "marca", "brand_name"))
        val desc = row.optionalStringFromRaw(*arrayOf("description", "desc", "short_description")).take(120)
        val price = formatMoney(parseMoney(row.salePrice))
        val unit = row.unitLabelForDisplay()
        val sku = Label().apply {
            isWrapText = true
            style = "-fx-font-size: 10px; -fx-text-fill: #64748b;"
            text = if (brand.isNotEmpty()) "SKU: ${row.sku.ifBlank { "—" }}    $brand" else "SKU: ${row.sku.ifBlank { "—" }}"
        }
        val cat = row.categoryName.trim().ifBlank { "" }
        val warehouse = row.optionalStringFromRaw(*arrayOf("warehouse_name", "warehouse", "warehouse_label"))
        val warehouseId = row.optionalStringFromRaw(*arrayOf("warehouse_id"))
        val binId = row.optionalStringFromRaw(*arrayOf("bin_id"))
        val zona = row.optionalStringFromRaw(*arrayOf("zona"))
        val corredor = row.optionalStringFromRaw(*arrayOf("corredor"))
        val coluna = row.optionalStringFromRaw(*arrayOf("coluna"))
        val nivel = row.optionalStringFromRaw(*arrayOf("nivel"))
        val unidadeGondola = row.optionalStringFromRaw(*arrayOf("unidade_gondola"))
        val qtdGondola = row.optionalStringFromRaw(*arrayOf("quantidade_gondola"))
        // Builds text such as "Dep: <name> · Bin #4 · Zona A". Ids of "0" are skipped, and " · "
        // is added only after an earlier part.
        val localLine = buildString {
            if (warehouse.isNotEmpty()) append("Dep: ").append(warehouse)
            else if (warehouseId.isNotEmpty() && warehouseId != "0") append("Dep #").append(warehouseId)
            if (binId.isNotEmpty() && binId != "0") {
                if (isNotEmpty()) append(" · ")
                append("Bin #").append(binId)
            }
            if (zona.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Zona ").append(zona)
            }
            if (corredor.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Corredor ").append(corredor)
            }
            if (coluna.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Coluna ").append(coluna)
            }
            if (nivel.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Nível ").append(nivel)
            }
            if (unidadeGondola.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Gôndola ").append(unidadeGondola)
                if (qtdGondola.isNotEmpty()) append(" (").append(qtdGondola).append(")")
            }
        }
        val categoryLabel = Label().apply {
            isWrapText = true
            maxHeight = 36.0
            style = "-fx-font-size: 10px; -fx-text-fill: #6b7280;"
            // Shows the description if there is one, else the category; with neither, the label
            // takes no space.
            if (desc.isNotEmpty()) {
                text = desc
            } else if (cat.isNotEmpty()) {
                text = cat
            } else {
                isVisible = false
                isManaged = false
            }
        }
        val locationLabel = Label().apply {
            isWrapText = true
            maxHeight = 30.0
            style = "-fx-font-size: 10px; -fx-text-fill: #0369a1;"
            if (localLine.isNotEmpty()) text = localLine
            else {
                isVisible = false
                isManaged = false
            }
        }
        val priceLbl = Label("R$ $price").apply {
            styleClass.add("pdv-product-card-price")
            style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #ffffff; -fx-background-color: #0d9488; -fx-background-radius: 4; -fx-padding: 4 8 4 8;"
        }
        val stockLbl = Label("Estoque: ${row.quantity.trim().ifBlank { "0" }} $unit").apply {
            style = "-fx-font-size: 10px; -fx-text-fill: #374151; -fx-background-color: #ecfdf5; -fx-background-radius: 4; -fx-padding: 3 6 3 6;"
        }
        val chips = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(priceLbl, stockLbl)
        }
        val card = VBox(5.0).apply {
            minHeight = 220.0
            styleClass.add("pdv-product-card")
            style = "-fx-border-color: #cbd5e1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 8; -fx-background-color: #ffffff;"
        }
        val addAction = { addProductToCart(row) }
        val name = Label(row.name).apply {
            isWrapText = true
            maxHeight = 44.0
            style = "-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #111827;"
        }
        val addBtn = Button("Adicionar").apply {
            styleClass.add("pdv-product-card-add")
            maxWidth = Double.MAX_VALUE
            setOnAction { addAction() }
        }
        card.children.addAll(img, name, sku, categoryLabel, locationLabel, chips, addBtn)
        // Clique em qualquer área do card (incl. imagem, texto, rótulos) adiciona o produto.
        card.setOnMouseClicked { addAction() }
        return card
    }

    private fun priceForCart(row: CatalogProductRow, quantity: BigDecimal): BigDecimal {
        // Price-table price for the selected customer's pricing segment and this quantity; without
        // one, the plain sale price.
        val seg = customerCombo.selectionModel.selectedItem?.pricingSegmentId
        return row.unitPriceForPriceTable(seg, quantity) ?: parseMoney(row.salePrice)
    }

    // Adds one unit per call: a new line, or +1 on the existing line for the same product id.
    private fun addProductToCart(row: CatalogProductRow) {
        // Preço unitário calculado para a quantidade inicial (1).
        val unit = priceForCart(row, BigDecimal.ONE)
        val pid = row.remoteId.toString()
        // Scanner duplicate check: a repeat read within 250 ms is ignored without a warning or
        // beep.
        if (shouldIgnoreDuplicateScannerAdd(pid)) {
            searchField.requestFocus()
            return
        }
        val existing = cartLines.firstOrNull { it.productId == pid }
        val available = parseMoney(row.quantity)
        // Serviços e kits não têm estoque controlável — available negativo desabilita o check.
        val stockControlled = row.type.trim().lowercase().let {
            it != "service" && it != "services" && it != "kit"
        }
        // -1 marks a line with no stock limit; finalizeSale checks stock only on lines whose
        // availableStock is zero or above.
        val cartAvailable = if (stockControlled) available else BigDecimal("-1")
        val requiresTraceability = row.requiresTraceability()

        var refreshTable = false
        if (existing != null) {
            // For an existing line, the quantity goes up by 1 and the unit price is recomputed for
            // the new quantity, so quantity price tiers apply; the line is replaced by a copy at
            // the same index. With 2 in the cart and 2 available, the next quantity of 3 exceeds
            // 2, so a warning shows and nothing changes.
            val nextQty = existing.quantity.add(BigDecimal.ONE)
            if (stockControlled && available >= BigDecimal.ZERO && nextQty > available) {
                alert(
                    Alert.AlertType.WARNING,
                    "Estoque insuficiente para ${row.name}. Disponível: ${formatMoney(available)}.",
                )
                return
            }
            val idx = cartLines.indexOf(existing)
            if (idx >= 0) {
                cartLines[idx] = existing.copy(unitPrice = priceForCart(row, nextQty), quantity = nextQty)
            }
            refreshTable = true
        } else {
            // A new stock-controlled line needs at least 1 unit available.
            if (stockControlled && available >= BigDecimal.ZERO && BigDecimal.ONE > available) {
                alert(Alert.AlertType.WARNING, "Sem estoque disponível para ${row.name}.")
                return
            }
            // Traceability data is asked for only on a new line; cancelling the dialog adds
            // nothing.
            if (requiresTraceability) {
                val traceability = collectTraceabilityInfo(row) ?: return
                cartLines.add(
                    CartLine(
                        productId = pid,
                        name = row.name,
                        unitPrice = unit,
                        quantity = BigDecimal.ONE,
                        availableStock = cartAvailable,
                        traceability = traceability,
                        requiresTraceability = true,
                        traceabilityType = row.traceabilityType(),
                    ),
                )
            } else {
                cartLines.add(
                    CartLine(
                        productId = pid,
                        name = row.name,
                        unitPrice = unit,
                        quantity = BigDecimal.ONE,
                        availableStock = cartAvailable,
                        requiresTraceability = false,
                        traceabilityType = null,
                    ),
                )
            }
        }
        // The table is refreshed only when an existing line was replaced; the beep confirms the
        // add to the operator.
        updateTotal(refreshTable)
        playScannerConfirmBeep()
        searchField.requestFocus()
    }

    /**
     * Coleta informações de rastreabilidade via diálogo.
     * Retorna null se o usuário cancelar ou se dados obrigatórios não forem fornecidos.
     */
    private fun collectTraceabilityInfo(product: CatalogProductRow): TraceabilityInfo? {
        return collectTraceabilityInfoDialog(
            productName = product.name,
            traceabilityType = product.traceabilityType(),
            minSeriesCount = 1,
            initial = null,
        )
    }

    /**
     * Abre diálogo de rastreabilidade (lote/série/ambos). Usado ao adicionar e ao alterar a quantidade.
     *
     * @param minSeriesCount mínimo de séries não vazias quando o produto ou a linha exige série.
     */
    internal fun collectTraceabilityInfoDialog(
        productName: String,
        traceabilityType: String?,
        minSeriesCount: Int,
        initial: TraceabilityInfo?,
    ): TraceabilityInfo? {
        // Confirm stays disabled until the data fits the type: serial needs at least
        // minSeriesCount series, lot needs a lot, both needs both, and any other type needs either
        // one.
        val dialog = Dialog<TraceabilityInfo>()
        dialog.title = "Rastreabilidade - $productName"
        dialog.headerText = "Produto requer rastreabilidade"

        val loteField = TextField().apply {
            promptText = "ID do lote (opcional)"
            prefWidth = 200.0
            text = initial?.loteId?.trim().orEmpty()
        }
        val seriesField = TextField().apply {
            promptText = "IDs das séries (separados por vírgula)"
            prefWidth = 200.0
            text = initial?.seriesIds?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString(", ").orEmpty()
        }

        val grid = GridPane().apply {
            hgap = 10.0
            vgap = 10.0
            padding = Insets(20.0)
        }

        // A null or unknown type shows both fields.
        when (traceabilityType) {
            "serial" -> {
                grid.add(Label("Séries:"), 0, 0); grid.add(seriesField, 1, 0)
                loteField.isVisible = false
            }
            "lot" -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                seriesField.isVisible = false
            }
            "both" -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                grid.add(Label("Séries:"), 0, 1); grid.add(seriesField, 1, 1)
            }
            else -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                grid.add(Label("Séries:"), 0, 1); grid.add(seriesField, 1, 1)
            }
        }

        dialog.dialogPane.content = grid
        val okButton = ButtonType("Confirmar", ButtonBar.ButtonData.OK_DONE)
        dialog.dialogPane.buttonTypes.addAll(okButton, ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE))

        val okButtonNode = dialog.dialogPane.lookupButton(okButton)
        okButtonNode.isDisable = true

        // Series are counted by splitting on commas and dropping blanks, so "A1, ,B2" counts 2.
        val updateOkButton = {
            val hasLot = loteField.text.trim().isNotEmpty()
            val seriesCount = seriesField.text.trim().split(",").map { it.trim() }.filter { it.isNotEmpty() }.size
            val hasSeries = seriesCount >= minSeriesCount
            val isValid = when (traceabilityType) {
                "serial" -> hasSeries
                "lot" -> hasLot
                "both" -> hasLot && hasSeries
                else -> hasLot || hasSeries
            }
            okButtonNode.isDisable = !isValid
        }

        loteField.textProperty().addListener { _, _, _ -> updateOkButton() }
        seriesField.textProperty().addListener { _, _, _ -> updateOkButton() }

        // A blank lot becomes null; series are trimmed and blanks dropped.
        dialog.setResultConverter { buttonType ->
            if (buttonType == okButton) {
                TraceabilityInfo(
                    loteId = loteField.text.trim().takeIf { it.isNotEmpty() },
                    seriesIds = seriesField.text.trim().split(",").map { it.trim() }.filter { it.isNotEmpty() },
                )
            } else {
                null
            }
        }

        return dialog.showAndWait().orElse(null)
    }

    /** Verifica/coleta rastreabilidade alinhada à nova quantidade; false = cancelado ou rastreabilidade incompleta, e a quantidade não deve ser persistida. */
    internal fun ensureTraceabilityForQuantity(line: CartLine, newQuantity: BigDecimal): Boolean {
        if (!line.requiresTraceability) return true
        // The quantity is truncated to an int of at least 1: 2.7 becomes 2 and 0.5 becomes 1.
        val qtyInt = newQuantity.toInt().coerceAtLeast(1)
        val hasLot = !(line.traceability?.loteId.isNullOrBlank())
        val seriesCount = line.traceability?.seriesIds?.map { it.trim() }?.count { it.isNotEmpty() } ?: 0
        // Same rules as the dialog: with quantity 3, a serial line needs 3 series, while a lot
        // line needs only a lot.
        val alreadyValid = when (line.traceabilityType?.lowercase()) {
            "serial" -> seriesCount >= qtyInt
            "lot" -> hasLot
            "both" -> hasLot && seriesCount >= qtyInt
            else -> hasLot || seriesCount >= qtyInt
        }
        if (alreadyValid) return true
        val info = collectTraceabilityInfoDialog(
            productName = line.name,
            traceabilityType = line.traceabilityType,
            minSeriesCount = qtyInt,
            initial = line.traceability,
        ) ?: return false
        // The line is changed in place; the result still depends on isTraceabilityComplete.
        line.traceability = info
        return line.isTraceabilityComplete()
    }

    // Central refresh after any cart or payment change. It ends by saving the draft, so every call
    // writes to the local store.
    internal fun updateTotal(refreshTable: Boolean = false) {
        if (refreshTable) cartTable.refresh()
        updateFooterSummary()
        syncPaymentAmountsIfSingleRow()
        updatePaymentRemainLabel()
        refreshCashTrocoPanel()
        persistActiveDraft()
    }


    /** Zera os campos de desconto do checkout sem alterar as linhas do carrinho. */
    private fun clearCheckoutDiscountFields() {
        discountField.text = "0,00"
        pedidoDiscountField.text = "0,00"
    }

    private fun effectiveCartDiscount(subtotal: BigDecimal): BigDecimal {
        // Sum of both discount fields, each floored at zero, capped at the subtotal: a subtotal of
        // 80 with 50 + 40 gives 80.
        val sub = subtotal.max(BigDecimal.ZERO)
        val discountValue = parseMoney(discountField.text).max(BigDecimal.ZERO)
        val orderDiscountValue = parseMoney(pedidoDiscountField.text).max(BigDecimal.ZERO)
        return discountValue.add(orderDiscountValue).min(sub)
    }

    private fun finalizeOperation() {
        // F7 entry. Quotation mode saves a quotation; otherwise cashier rights and traceability
        // are checked before finalizeSale runs.
        if (selectedOperationMode() == CheckoutOperationMode.QUOTATION) {
            saveQuotationFromCart()
            return
        }
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (currentSourceQuotationId != null) {
            operationModeCombo.selectionModel.select("Venda real")
            updateFinalizeButtonLabel()
        }
        val anyPending = cartLines.any { it.requiresTraceability && !it.isTraceabilityComplete() }
        if (anyPending) {
            alert(
                Alert.AlertType.WARNING,
                "Complete a rastreabilidade (lote/série) de todos os itens pendentes antes de finalizar. Use a coluna \"Rast.\" no carrinho.",
            )
            return
        }
        finalizeSale()
    }

    // Accumulator for payment lines that share a method key.
    private data class MergedPay(
        val amount: BigDecimal,
        val installments: Int?,
        val notes: String?,
        val gateway: String?,
        val manualEntry: Boolean?,
        val transactionId: String?,
        val cardBrand: String?,
        val cardLast4: String?,
        val pixOption: String?,
        val pixTxid: String?,
        val pixManualMode: Boolean?,
        val state: PaymentState,
    )

    /**
     * Valida carrinho e linhas de pagamento, agrupa os pagamentos por metodo, grava a venda
     * e atualiza os totais do caixa e a tela.
     */
    private fun finalizeSale() {
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (cartLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos um item ao carrinho.")
            return
        }
        val cust = customerCombo.selectionModel.selectedItem
        val wh = warehouseCombo.selectionModel.selectedItem
        /**
         * A blank or "0" warehouse id, as in the placeholder shown when no warehouse exists,
         * blocks the sale.
         */
        val whId = wh?.id?.takeIf { it.isNotBlank() && it != "0" }
        if (whId == null) {
            alert(
                Alert.AlertType.WARNING,
                "Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é o destino da baixa de estoque.",
            )
            return
        }
        if (!isCashOpen()) {
            alert(Alert.AlertType.WARNING, "Abra o caixa antes de finalizar a venda.")
            return
        }
        val items = cartLines.map {
            SaleItem(
                productId = it.productId,
                description = it.name,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                traceability = it.traceability,
            )
        }
        /**
         * Only lines with a known stock, zero or above, are checked; -1 lines never block.
         */
        cartLines.firstOrNull { it.availableStock >= BigDecimal.ZERO && it.quantity > it.availableStock }?.let { bad ->
            alert(
                Alert.AlertType.WARNING,
                "Estoque insuficiente para ${bad.name}. Disponível: ${formatMoney(bad.availableStock)} | solicitado: ${formatMoney(bad.quantity)}."
            )
            return
        }
        cartLines.firstOrNull { it.requiresTraceability && !it.isTraceabilityComplete() }?.let { bad ->
            alert(
                Alert.AlertType.WARNING,
                "Produto ${bad.name} requer rastreabilidade (lote/série). Complete as informações antes de finalizar."
            )
            return
        }
        val sub = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.total) }
        val disc = effectiveCartDiscount(sub)
        /**
         * Sale total = subtotal − capped discount, floored at zero and rounded to 2 places.
         */
        val total = sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val snapCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val rawLines = mutableListOf<PaymentLine>()
        /**
         * Each row must have a method, an amount above zero and the CONFIRMADO state; PENDENTE and
         * FALHOU both stop the sale before anything is saved.
         */
        for (row in paymentRows) {
            val m = row.methodCombo.selectionModel.selectedItem ?: run {
                alert(Alert.AlertType.WARNING, "Selecione a forma de pagamento em cada linha.")
                return
            }
            val amt = parseMoney(row.amountField.text)
            if (amt <= BigDecimal.ZERO) {
                alert(Alert.AlertType.WARNING, "Informe valor maior que zero em cada linha de pagamento.")
                return
            }
            // Installments are kept only for credit-like methods and only above 1; a 1x credit row
            // sends null.
            val inst = if (PaymentChipUiLogic.isCreditLikeMethodKey(m.key)) {
                row.installmentsSpinner.value.takeIf { it > 1 }
            } else {
                null
            }
            val methodKey = m.key.trim()
            val methodLc = methodKey.lowercase(Locale.ROOT)
            val isCardLc = PaymentChipUiLogic.isCreditLikeMethodKey(methodKey) ||
                PaymentChipUiLogic.isDebitLikeMethodKey(methodKey)
            val isPixLc = isPixLikeMethodKey(methodLc)
            val rowState = row.stateCombo.selectionModel.selectedItem ?: PaymentState.PENDENTE
            if (rowState == PaymentState.FALHOU) {
                alert(Alert.AlertType.WARNING, "Existe pagamento com status FALHOU. Corrija antes de finalizar.")
                return
            }
            if (rowState == PaymentState.PENDENTE) {
                alert(Alert.AlertType.WARNING, "Existe pagamento PENDENTE. Confirme o recebimento antes de finalizar.")
                return
            }
            // Only the exact "pix" key with the PIX module active gets the manual-gateway flag
            // from the snapshot; other PIX keys get null.
            val pixManualModeFlag = if (isPixLc && snapCfg?.pixModuleActive == true) {
                when (methodLc) {
                    "pix" -> snapCfg.pixManualGateway
                    else -> null
                }
            } else {
                null
            }
            // pixOption is "machine" for manual PIX, "qr_code" for hub PIX keys or an active PIX
            // module, and otherwise null; non-PIX rows get null.
            val pixOpt = if (!isPixLc) null
            else when {
                pixManualModeFlag == true -> "machine"
                isHubPixMethodKey(methodLc) || snapCfg?.pixModuleActive == true -> "qr_code"
                else -> null
            }
            val gw = row.gatewayPixSession
            // PIX transaction reference: the gateway txid, else the gateway payment id.
            val pixT = gw?.txid?.trim()?.takeIf { it.isNotEmpty() } ?: gw?.asaasPaymentId?.trim()?.takeIf { it.isNotEmpty() }
            val authTrim = row.creditAuthCode.trim().takeIf { it.isNotEmpty() }
            val brandWire = row.cardBrandWire.trim().takeIf { it.isNotEmpty() }
            // Uses the gateway payment id first, then the PIX reference, then, for credit, the NSU
            // or authorization typed by the operator.
            val transactionId = gw?.asaasPaymentId?.trim()?.takeIf { it.isNotEmpty() } ?: pixT
            ?: if (PaymentChipUiLogic.isCreditLikeMethodKey(methodKey)) authTrim else null
            rawLines.add(
                PaymentLine(
                    method = m.key,
                    amount = amt,
                    installments = inst,
                    manualEntry = if (isCardLc) true else null,
                    transactionId = transactionId,
                    cardBrand = if (PaymentChipUiLogic.isCreditLikeMethodKey(methodKey)) brandWire else null,
                    pixOption = pixOpt,
                    pixTxid = pixT,
                    pixManualMode = pixManualModeFlag,
                    state = rowState,
                ),
            )
        }
        if (rawLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos uma linha de pagamento.")
            return
        }

        /**
         * Manual PIX lines need a configured key and an explicit YES from the operator. Either
         * failure puts the PIX rows back to PENDENTE and aborts.
         */
        val manualPixLines = rawLines.filter {
            it.method.equals(PIX_MANUAL_METHOD_KEY, ignoreCase = true) &&
                snapCfg?.pixModuleActive == true &&
                snapCfg.pixManualGateway
        }
        val manualPixFinalizeTotal = manualPixLines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.amount) }
        if (manualPixFinalizeTotal > BigDecimal.ZERO) {
            val hasManualPixKey = snapCfg?.pixManualKey?.trim()?.isNotBlank() == true
            if (!hasManualPixKey) {
                alert(
                    Alert.AlertType.WARNING,
                    "Pagamento PIX selecionado, mas nao ha chave PIX configurada para este tenant no ERP (PIX > Chaves). Cadastre uma chave ou troque a forma de pagamento para concluir.",
                )
                pixManualConfirmedTotal = null
                markPixRowsState(PaymentState.PENDENTE)
                refreshPixManualConfirmLabel()
                return
            }
            if (!confirmPixManualCreditBeforeFinalize(manualPixFinalizeTotal)) {
                pixManualConfirmedTotal = null
                markPixRowsState(PaymentState.PENDENTE)
                refreshPixManualConfirmLabel()
                return
            }
            pixManualConfirmedTotal = manualPixFinalizeTotal.setScale(2, RoundingMode.HALF_UP)
            markPixRowsState(PaymentState.CONFIRMADO)
            refreshPixManualConfirmLabel()
        }

        /**
         * Rows with the same method key are summed into one payment, so two cash rows of 30 and 20
         * become one cash line of 50. For each optional field the first non-null value is kept.
         */
        val mergedByMethod = linkedMapOf<String, MergedPay>()
        for (pl in rawLines) {
            val prev = mergedByMethod[pl.method]
            val instInc = pl.installments?.takeIf { it > 1 }
            if (prev == null) {
                mergedByMethod[pl.method] = MergedPay(
                    amount = pl.amount,
                    installments = instInc,
                    notes = pl.notes,
                    gateway = pl.gateway,
                    manualEntry = pl.manualEntry,
                    transactionId = pl.transactionId,
                    cardBrand = pl.cardBrand,
                    cardLast4 = pl.cardLast4,
                    pixOption = pl.pixOption,
                    pixTxid = pl.pixTxid,
                    pixManualMode = pl.pixManualMode,
                    state = pl.state,
                )
            } else {
                // Installments take the larger count of the merged rows: 3x and 6x give 6x.
                val instMerged = when {
                    instInc == null -> prev.installments
                    prev.installments == null -> instInc
                    else -> maxOf(prev.installments, instInc)
                }
                mergedByMethod[pl.method] = MergedPay(
                    amount = prev.amount.add(pl.amount),
                    installments = instMerged,
                    notes = prev.notes ?: pl.notes,
                    gateway = prev.gateway ?: pl.gateway,
                    manualEntry = prev.manualEntry ?: pl.manualEntry,
                    transactionId = prev.transactionId ?: pl.transactionId,
                    cardBrand = prev.cardBrand ?: pl.cardBrand,
                    cardLast4 = prev.cardLast4 ?: pl.cardLast4,
                    pixOption = prev.pixOption ?: pl.pixOption,
                    pixTxid = prev.pixTxid ?: pl.pixTxid,
                    pixManualMode = prev.pixManualMode ?: pl.pixManualMode,
                    state = when {
                        // The worst state wins: FALHOU over PENDENTE over CONFIRMADO.
                        prev.state == PaymentState.FALHOU || pl.state == PaymentState.FALHOU -> PaymentState.FALHOU
                        prev.state == PaymentState.PENDENTE || pl.state == PaymentState.PENDENTE -> PaymentState.PENDENTE
                        else -> PaymentState.CONFIRMADO
                    },
                )
            }
        }
        val payments = mergedByMethod.map { (method, data) ->
            PaymentLine(
                method = method,
                amount = data.amount,
                installments = data.installments,
                notes = data.notes,
                gateway = data.gateway,
                manualEntry = data.manualEntry,
                transactionId = data.transactionId,
                cardBrand = data.cardBrand,
                cardLast4 = data.cardLast4,
                pixOption = data.pixOption,
                pixTxid = data.pixTxid,
                pixManualMode = data.pixManualMode,
                state = data.state,
            )
        }.toMutableList()
        if (payments.size > 3) {
            alert(
                Alert.AlertType.WARNING,
                "Apos agrupar por metodo, ha mais de 3 formas distintas. Use no maximo 3 metodos (mesmo limite do PDV web).",
            )
            return
        }
        /**
         * The list is replaced by what normalizePaymentsForSaleTotal returns for this total; all
         * checks below use the normalized amounts.
         */
        val normalizedPayments = PaymentCashTrocoLogic.normalizePaymentsForSaleTotal(total, payments)
        payments.clear()
        payments.addAll(normalizedPayments)
        val paySum = payments.fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        val diff = paySum.subtract(total)
        /**
         * One-cent tolerance in both directions between the payments and the total.
         */
        val tol = BigDecimal("0.01")
        // Cash is what PaymentCashTrocoLogic.isCashMethodKey accepts ("cash", "dinheiro", "money")
        // throughout this method.
        val cashDue = payments.fold(BigDecimal.ZERO) { acc, p ->
            val m = p.method.lowercase(Locale.ROOT)
            if (PaymentCashTrocoLogic.isCashMethodKey(m)) acc.add(p.amount) else acc
        }.setScale(2, RoundingMode.HALF_UP)
        /**
         * Copies the cash panel amount into a single cash row before the received amount is
         * resolved.
         */
        syncCashPanelToPaymentRow()
        var trocoHint: BigDecimal? = null
        if (cashDue > BigDecimal.ZERO) {
            // Null, from a cancelled or blank dialog, aborts without saving.
            val received = resolveCashReceivedForFinalize(cashDue) ?: return
            if (!PaymentCashTrocoLogic.receivedCoversDue(received, cashDue, tol)) {
                alert(
                    Alert.AlertType.WARNING,
                    "Valor recebido em dinheiro inferior ao valor da venda em dinheiro. " +
                        "Recebido: R$ ${formatMoney(received)}; em dinheiro: R$ ${formatMoney(cashDue)}.",
                )
                return
            }
            trocoHint = PaymentCashTrocoLogic.computeChange(cashDue, received)
        }
        /**
         * An underpayment of more than one cent is refused.
         */
        if (diff < tol.negate()) {
            alert(
                Alert.AlertType.WARNING,
                "Valor pago inferior ao total (mesma regra do PDV web). Total: R$ ${formatMoney(total)}; pago: R$ ${formatMoney(paySum)}.",
            )
            return
        }
        /**
         * Overpayment is allowed only when cash covers the excess. Total 100 with card 60 + cash
         * 50 leaves an excess of 10, which the cash covers; card 110 alone is refused because
         * there is no cash.
         */
        if (diff > tol) {
            val troco = diff
            val cashPaid = payments.fold(BigDecimal.ZERO) { acc, p ->
                val m = p.method.lowercase(Locale.ROOT)
                if (PaymentCashTrocoLogic.isCashMethodKey(m)) acc.add(p.amount) else acc
            }
            val canGiveChange = cashPaid > BigDecimal.ZERO && cashPaid >= troco.subtract(tol)
            if (!canGiveChange) {
                alert(
                    Alert.AlertType.WARNING,
                    "Troco (R$ ${formatMoney(troco)}) so e permitido quando o excedente estiver coberto por pagamento em dinheiro " +
                        "(PDV web: cartao/PIX nao geram troco).",
                )
                return
            }
        }
        if (trocoHint != null && trocoHint!! > BigDecimal.ZERO) {
            alert(Alert.AlertType.INFORMATION, "Troco calculado: R$ ${formatMoney(trocoHint!!)}.")
        }
        val selRep = representadaSaleCombo.selectionModel.selectedItem
        /**
         * The company fallback and the placeholder give null; with representadas configured, a
         * null id is accepted only for the fallback.
         */
        val repAdId = selRep?.id?.takeIf { it != "0" && it.isNotBlank() && !selRep.isCompanyFallback }
        if (snapCfg != null && snapCfg.representadas.isNotEmpty() && repAdId == null && !(selRep?.isCompanyFallback ?: false)) {
            alert(
                Alert.AlertType.WARNING,
                "Selecione uma representada. O catalogo e a venda seguem o mesmo filtro do PDV web.",
            )
            return
        }
        val repEnId = representanteSaleCombo.selectionModel.selectedItem?.id?.takeIf { it != "0" && it.isNotBlank() }
        val customerId = cust?.id?.takeIf { it != "0" }
        /**
         * cashback, store_credit and voucher payments need a customer.
         */
        val creditMethodsTotal = payments
            .filter { it.method.lowercase(Locale.ROOT) == "cashback" || it.method.lowercase(Locale.ROOT) == "store_credit" || it.method.lowercase(Locale.ROOT) == "voucher" }
            .fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        if (creditMethodsTotal > BigDecimal.ZERO && customerId == null) {
            alert(Alert.AlertType.WARNING, "Pagamentos de crédito/cashback exigem cliente selecionado.")
            return
        }
        var cashbackInfo: CashbackInfo? = null
        val cashbackPaid = payments
            .filter { it.method.equals("cashback", ignoreCase = true) }
            .fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        /**
         * Cashback is checked online against the current balance; no ERP client, a failed query or
         * a short balance aborts the sale.
         */
        if (cashbackPaid > BigDecimal.ZERO) {
            val erp = PdvOfflineAppContext.erpSyncClientOrNull()
            if (erp == null) {
                alert(Alert.AlertType.WARNING, "Sem conexão com ERP para validar saldo de cashback.")
                return
            }
            val safeCustomerId = customerId ?: run {
                alert(Alert.AlertType.WARNING, "Selecione um cliente para usar cashback.")
                return
            }
            when (val bal = erp.getCashbackBalance(safeCustomerId)) {
                is CashbackBalanceResult.Failure -> {
                    alert(Alert.AlertType.WARNING, "Falha ao consultar saldo de cashback: ${bal.reason}")
                    return
                }
                is CashbackBalanceResult.Success -> {
                    if (bal.balance < cashbackPaid) {
                        alert(
                            Alert.AlertType.WARNING,
                            "Saldo de cashback insuficiente. Disponível: R$ ${formatMoney(bal.balance)} | solicitado: R$ ${formatMoney(cashbackPaid)}.",
                        )
                        return
                    }
                    cashbackInfo = CashbackInfo(currentBalance = bal.balance, redeemAmount = cashbackPaid, creditAmount = BigDecimal.ZERO)
                }
            }
        }
        val svc = PdvOfflineAppContext.posService
        /**
         * Only here is the sale written; everything before is validation. A thrown exception shows
         * its message and stops before any counter changes.
         */
        val saved = try {
            svc.createSale(
                Sale(
                    customerId = customerId,
                    warehouseId = whId,
                    representadaId = repAdId,
                    representanteId = repEnId,
                    sourceQuotationId = currentSourceQuotationId,
                    sellerId = resolveSellerIdForCheckout(snapCfg),
                    items = items,
                    payments = payments,
                    discount = disc,
                    cashbackInfo = cashbackInfo,
                    status = SaleStatus.FINALIZED,
                ),
            )
        } catch (e: Exception) {
            // Venda recusada (ex.: acesso do tenant bloqueado): nada foi gravado; o operador vê o motivo.
            alert(Alert.AlertType.ERROR, e.message ?: "Nao foi possivel registrar a venda.")
            return
        }
        // Parte do total paga em dinheiro (total menos os pagamentos nao-dinheiro) soma em cash.sales.
        val cashContribution = total
            .subtract(
                payments.fold(BigDecimal.ZERO) { acc, p ->
                    val m = p.method.lowercase(Locale.ROOT)
                    if (PaymentCashTrocoLogic.isCashMethodKey(m)) acc else acc.add(p.amount)
                },
            )
            .max(BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)
        /**
         * Example: a total of 100 paid with card 40 and cash 70 adds 60 to cash.sales, so the
         * change handed back is not counted as a sale.
         */
        if (cashContribution > BigDecimal.ZERO) {
            val cm = cashMetaDecimal("cash.sales").add(cashContribution).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.sales", cm.toPlainString())
        }
        /**
         * Each payment above zero is also added to its per-method counter when
         * offlineMethodSalesMetaKey maps its normalized code; unmapped methods are skipped.
         */
        payments.forEach { p ->
            val norm = offlineNormalizePaymentMethodCode(p.method)
            val key = offlineMethodSalesMetaKey(norm) ?: return@forEach
            if (p.amount > BigDecimal.ZERO) {
                val cur = cashMetaDecimal(key)
                setCashMeta(key, cur.add(p.amount).setScale(2, RoundingMode.HALF_UP).toPlainString())
            }
        }
        /**
         * The gross sales counter gets the subtotal before discounts.
         */
        val gross = sub.add(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        if (gross > BigDecimal.ZERO) {
            val cg = cashMetaDecimal("cash.gross_sales").add(gross).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.gross_sales", cg.toPlainString())
        }
        if (disc > BigDecimal.ZERO) {
            val cd = cashMetaDecimal("cash.discounts").add(disc).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.discounts", cd.toPlainString())
        }
        val hasCash = rawLines.any {
            PaymentCashTrocoLogic.isCashMethodKey(it.method)
        }
        /**
         * An automatic drawer pulse is sent on a new thread when any row paid in cash and the mode
         * is "auto_after_cash".
         */
        if (snapCfg != null && snapCfg.cashDrawerMode == "auto_after_cash" && hasCash) {
            Thread { CashDrawerPulse.tryPulse(snapCfg.cashDrawerEscposBase64) }.start()
        }
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        Platform.runLater { runSearch() }
        /**
         * Offline sequence number when one is assigned, else the first 8 characters of the sale
         * id.
         */
        val ticketSeq = saved.offlineSequence?.toString() ?: saved.id.take(8)
        cartLines.clear()
        resetCustomerSearchField()
        clearCheckoutDiscountFields()
        currentSourceQuotationId = null
        currentSellerId = null
        resetPaymentRowsAfterSale()
        /**
         * This saves a draft with no items, which restoreDraftIfAny ignores at the next start.
         */
        updateTotal()
        /**
         * The print or NFC-e offer is deferred so the cleared screen is drawn first.
         */
        Platform.runLater {
            searchField.requestFocus()
            offerPostSalePrintOrNotify(saved, snapCfg, ticketSeq, total, hasCash, snapCfg?.cashDrawerMode)
        }
    }

    private fun resolveSellerIdForCheckout(snap: PdvConfigSnapshot?): String? {
        // The quotation's seller wins, otherwise the logged operator; blank and "0" count as
        // absent.
        val fromQuotation = currentSellerId?.takeIf { it.isNotBlank() && it != "0" }
        if (fromQuotation != null) return fromQuotation
        return snap?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
    }

    private fun saveQuotationFromCart() {
        // No payment, stock or traceability checks apply to quotations, but a warehouse is still
        // required.
        if (cartLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos um item ao carrinho para gerar orçamento.")
            return
        }
        val cust = customerCombo.selectionModel.selectedItem
        val wh = warehouseCombo.selectionModel.selectedItem
        if (wh == null || wh.id.isBlank() || wh.id == "0") {
            alert(
                Alert.AlertType.WARNING,
                "Cadastre um depósito no ERP para sincronizar o orçamento. A lista de produtos não depende de depósito."
            )
            return
        }
        val items = cartLines.map {
            SaleItem(
                it.productId,
                it.name,
                it.quantity,
                it.unitPrice,
            )
        }
        // An empty note is sent as null.
        val note = TextInputDialog("Orçamento criado no caixa offline").apply {
            title = "Salvar orçamento"
            headerText = "Orçamento sem documento fiscal"
            contentText = "Observação (opcional):"
        }.showAndWait().orElse("").trim().ifBlank { null }
        val snap = PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))
        PdvOfflineAppContext.posService.createQuotation(
            Quotation(
                customerId = cust?.id?.takeIf { it != "0" },
                warehouseId = wh.id,
                sellerId = snap?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" },
                items = items,
                note = note,
            )
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        cartLines.clear()
        clearCheckoutDiscountFields()
        currentSourceQuotationId = null
        currentSellerId = null
        resetPaymentRowsAfterSale()
        updateTotal()
        alert(Alert.AlertType.INFORMATION, "Orçamento salvo no offline e enviado para sincronização.")
    }

    // Fetches up to 80 open quotations on a worker thread; back on the FX thread the button is
    // restored and the operator picks one.
    private fun fetchAndLoadOpenQuotation() {
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            alert(Alert.AlertType.WARNING, "Sem conexão com ERP. Faça login/sincronização primeiro.")
            return
        }
        openQuotationBtn.isDisable = true
        val originalBtnText = openQuotationBtn.text
        openQuotationBtn.text = "Buscando..."
        Thread {
            val result = client.fetchOpenQuotations(limit = 80)
            Platform.runLater {
                openQuotationBtn.isDisable = false
                openQuotationBtn.text = originalBtnText
                when (result) {
                    is OpenQuotationsResult.Failure -> {
                        alert(Alert.AlertType.ERROR, "Erro ao buscar orçamentos: ${result.reason}")
                    }
                    is OpenQuotationsResult.Success -> {
                        if (result.rows.isEmpty()) {
                            alert(Alert.AlertType.INFORMATION, "Nenhum orçamento aberto encontrado.")
                            return@runLater
                        }
                        val picker = ChoiceDialog(result.rows.first(), result.rows).apply {
                            title = "Orçamentos abertos"
                            headerText = "Selecione um orçamento para concluir no PDV offline"
                            contentText = "Orçamento:"
                        }
                        val selected = picker.showAndWait().orElse(null) ?: return@runLater
                        loadQuotationDetailIntoCart(client, selected.id)
                    }
                }
            }
        }.start()
    }

    // Replaces the cart with the quotation items. Stock is set to -1, so it is never checked; a
    // quantity of zero or below becomes 1; a missing description becomes "Produto <id>".
    private fun loadQuotationDetailIntoCart(client: ErpSyncClient, quotationId: Int) {
        openQuotationBtn.isDisable = true
        val originalBtnText = openQuotationBtn.text
        openQuotationBtn.text = "Carregando..."
        Thread {
            val result = client.fetchQuotationDetail(quotationId)
            Platform.runLater {
                openQuotationBtn.isDisable = false
                openQuotationBtn.text = originalBtnText
                when (result) {
                    is QuotationDetailResult.Failure -> {
                        alert(Alert.AlertType.ERROR, "Não foi possível carregar orçamento: ${result.reason}")
                    }
                    is QuotationDetailResult.Success -> {
                        val q = result.quotation
                        if (q.items.isEmpty()) {
                            alert(Alert.AlertType.WARNING, "Orçamento sem itens.")
                            return@runLater
                        }
                        cartLines.clear()
                        q.items.forEach { it ->
                            cartLines.add(
                                CartLine(
                                    it.productId.toString(),
                                    it.description.ifBlank { "Produto ${it.productId}" },
                                    parseMoney(it.unitPrice),
                                    parseMoney(it.quantity).let { q -> if (q > BigDecimal.ZERO) q else BigDecimal.ONE },
                                    BigDecimal("-1"),
                                )
                            )
                        }
                        // The origin and seller reach the sale later through sourceQuotationId and
                        // resolveSellerIdForCheckout; a seller id of 0 or below is dropped.
                        currentSourceQuotationId = q.id.toString()
                        currentSellerId = q.sellerId?.takeIf { it > 0 }?.toString()
                        // A customer not present in allCustomerOptions stays unselected.
                        selectCustomerOptionById(q.customerId.toString())
                        val whIdx = warehouseCombo.items.indexOfFirst { it.id == q.warehouseId.toString() }
                        if (whIdx >= 0) warehouseCombo.selectionModel.select(whIdx)
                        // The quotation discount goes into the first field and the order discount
                        // is zeroed.
                        discountField.text = formatMoney(parseMoney(q.discount))
                        pedidoDiscountField.text = "0,00"
                        // Operators without cashier rights get quotation mode and are told to send
                        // the customer to the cashier.
                        if (currentCanOperateCashier()) {
                            operationModeCombo.selectionModel.select("Venda real")
                            updateFinalizeButtonLabel()
                            updateTotal(refreshTable = true)
                            alert(
                                Alert.AlertType.INFORMATION,
                                "Orçamento #${q.number} carregado no carrinho. Finalize em PAGAR (F7) para concluir.",
                            )
                        } else {
                            operationModeCombo.selectionModel.select("Orçamento (sem fiscal)")
                            updateFinalizeButtonLabel()
                            updateTotal(refreshTable = true)
                            alert(
                                Alert.AlertType.INFORMATION,
                                "Orçamento #${q.number} carregado. Encaminhe o cliente ao caixa para finalizar",
                            )
                        }
                    }
                }
            }
        }.start()
    }

    // Any text starting with "Orçamento" is a quotation; no selection counts as a sale.
    private fun selectedOperationMode(): CheckoutOperationMode =
        if ((operationModeCombo.selectionModel.selectedItem ?: "").startsWith("Orçamento")) {
            CheckoutOperationMode.QUOTATION
        } else {
            CheckoutOperationMode.SALE
        }

    private fun updateFinalizeButtonLabel() {
        refreshFinalizeButtonState()
    }

    private fun refreshFinalizeButtonState() {
        if (!::finalizeBtn.isInitialized) return
        val finalize = finalizeBtn
        val loadingCheckout = isCheckoutConfigLoading
        val sync = SyncUiState.snapshot()
        val tokenExpired = isTokenExpiredError(sync.lastError)
        val isQuotation = selectedOperationMode() == CheckoutOperationMode.QUOTATION
        val tracePending = !isQuotation && cartLines.any { it.requiresTraceability && !it.isTraceabilityComplete() }
        // The button is disabled only while config loads or the token has expired. Pending
        // traceability changes only its text, colour and tooltip, and finalizeOperation then
        // refuses the sale.
        finalize.isDisable = loadingCheckout || tokenExpired
        val baseBlue = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #2563eb; -fx-text-fill: #ffffff;"
        val warnOrange = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #d97706; -fx-text-fill: #ffffff;"
        val muted = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #94a3b8; -fx-text-fill: #ffffff;"
        finalize.text = when {
            isQuotation -> "SALVAR ORÇAMENTO (F7)"
            tracePending -> "PAGAR (F7) — rastreabilidade pendente"
            else -> "PAGAR (F7)"
        }
        finalize.style = when {
            loadingCheckout || tokenExpired -> muted
            tracePending -> warnOrange
            else -> baseBlue
        }
        finalize.tooltip = when {
            tracePending && !isQuotation ->
                Tooltip("Um ou mais itens exigem lote/série. Use a coluna \"Rast.\" no carrinho ou ajuste a quantidade.")
            tokenExpired ->
                Tooltip("Sessão ERP expirada. Faça login novamente para finalizar vendas.")
            loadingCheckout ->
                Tooltip("Aguardando dados do checkout...")
            else -> null
        }
    }

    private fun loadCatalogImage(remoteId: Int, resolvedUrl: String): Image? {
        val normalized = resolvedUrl.trim()
        if (normalized.isEmpty()) return null
        return PdvCatalogImageCache.getOrLoad(remoteId, normalized)
    }

    private fun offerPostSalePrintOrNotify(
        saved: Sale,
        snap: PdvConfigSnapshot?,
        seq: String,
        total: BigDecimal,
        isCash: Boolean,
        cashDrawerMode: String?,
    ) {
        // Drawer hint appended to the messages, only for cash sales in manual or automatic drawer
        // mode.
        val gaveta =
            when {
                snap == null || cashDrawerMode == null || cashDrawerMode == "none" -> ""
                isCash && cashDrawerMode == "manual_only" ->
                    "\n\nGaveta: abra manualmente se recebeu dinheiro."
                isCash && cashDrawerMode == "auto_after_cash" ->
                    "\n\nGaveta: verifique o pulso automatico ou abra manualmente."
                else -> ""
            }
        // Without a config snapshot there is nothing to print with, so only a notice is shown.
        if (snap == null) {
            alert(
                Alert.AlertType.INFORMATION,
                "Venda OFFLINE #" + seq + " registrada — total R$ " + formatMoney(total) + ". Sincronize o PDV para enviar ao ERP." + gaveta,
            )
            return
        }
        val pular = ButtonType("Pular", ButtonBar.ButtonData.CANCEL_CLOSE)
        val naoFiscal = ButtonType("Comprovante (não fiscal)", ButtonBar.ButtonData.LEFT)
        val emitirNfce = ButtonType("Emitir NFC-e", ButtonBar.ButtonData.OK_DONE)
        val dialog = Dialog<ButtonType>()
        dialog.title = "PDV Offline — venda concluida"
        dialog.headerText = "Venda OFFLINE #" + seq + " — total R$ " + formatMoney(total)
        dialog.graphic = PdvPrintUi.printerGlyph(28.0)
        // Says which certificate will sign: the local A1 one when preferLocalNfceEmission is true,
        // else the server's.
        val canal =
            if (preferLocalNfceEmission()) {
                "certificado A1 neste PC"
            } else {
                "certificado do ERP (servidor)"
            }
        dialog.contentText = (
            "O pre-cupom abre na tela (sem gastar papel). Apos a SEFAZ autorizar, o cupom definitivo e impresso uma vez ("
                + canal
                + ")." + gaveta)
        dialog.dialogPane.buttonTypes.setAll(pular, naoFiscal, emitirNfce)
        dialog.setResultConverter { bt -> bt }
        dialog.setOnShown {
            PdvDialogUi.styleDialogButtons(
                dialog,
                primary = emitirNfce,
                secondary = naoFiscal,
            )
        }
        val resultado = dialog.showAndWait().orElse(null)
        // Pular or closing the dialog ends here; only the non-fiscal choice reaches the layout
        // dialog below.
        if (resultado == null || resultado == pular) return
        when (resultado) {
            emitirNfce -> {
                startPostSaleFiscalFlow(saved, snap, seq)
                return
            }
        }
        val layoutDialog =
            ChoiceDialog(
                NonFiscalReceiptLayout.DETALHADO,
                NonFiscalReceiptLayout.entries,
            )
        layoutDialog.title = "Layout do cupom não fiscal"
        layoutDialog.headerText = "Escolha o formato do comprovante"
        layoutDialog.contentText = "Layout:"
        // Cancelling the layout dialog uses DETALHADO.
        val layout =
            layoutDialog.showAndWait().orElse(NonFiscalReceiptLayout.DETALHADO)
        printNonFiscalReceiptAsync(saved, snap, layout)
    }

    private fun preferLocalNfceEmission(): Boolean {
        val cert = PdvOfflineAppContext.fiscalCertificateService.loadSettings()
        // Local emission needs a certificate path, a CSC and a UF; otherwise the server emits.
        return cert.isCertificatePathConfigured && cert.isCscConfigured && cert.uf.isNotBlank()
    }

    // Looks in the pending outbox first, then among the recent sale events.
    private fun findSaleOutboxEventId(offlineSaleSid: String): String? {
        // Looks for the quoted sale id as a substring of the payload JSON, first among up to 50
        // pending events, then among the 30 latest sale events.
        PdvOfflineAppContext.localStore.fetchPendingOutbox(50).firstOrNull { row ->
            row.eventType == "sale.created" && row.payloadJson.contains("\"" + offlineSaleSid + "\"")
        }?.eventId?.let {
            return it
        }
        return PdvOfflineAppContext.localStore.listRecentOutboxEvents(30, eventType = "sale.created")
            .firstOrNull { row -> row.payloadJson.contains("\"" + offlineSaleSid + "\"") }
            ?.eventId
    }

    private fun printNonFiscalReceiptAsync(
        saved: Sale,
        snap: PdvConfigSnapshot,
        layout: NonFiscalReceiptLayout,
    ) {
        // Runs on a daemon thread; the result text or the error is shown through runLater.
        Thread {
            try {
                val res = ReceiptPrinter.printSaleReceipt(
                    saved.toOfflinePayloadV1(),
                    snap,
                    mode = ReceiptPrintMode.NAO_FISCAL,
                    nonFiscalLayout = layout,
                )
                Platform.runLater { alert(Alert.AlertType.INFORMATION, res) }
            } catch (e: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Erro ao imprimir: " + (e.message ?: e.javaClass.simpleName))
                }
            }
        }.apply {
            name = "pdv-print-non-fiscal"
            isDaemon = true
        }.start()
    }

    private fun startPostSaleFiscalFlow(
        saved: Sale,
        snap: PdvConfigSnapshot,
        seq: String,
    ) {
        // The outbox event id links the NFC-e to the queued sale; without it the flow stops before
        // any preview.
        val outboxId = findSaleOutboxEventId(saved.id)
        if (outboxId.isNullOrBlank()) {
            alert(Alert.AlertType.ERROR, "Nao foi possivel localizar o evento da venda na fila offline.")
            return
        }
        val payload = saved.toOfflinePayloadV1()
        val preview = ReceiptPrinter.formatSaleReceiptPreview(
            payload,
            snap,
            mode = ReceiptPrintMode.FISCAL_NFCE_M65,
        )
        // The preview is shown on the FX thread before the worker thread starts.
        ReceiptPreviewDialog.showPreCupomNfce(
            header = "Venda OFFLINE #" + seq + " — conferencia antes da SEFAZ",
            receiptText = preview,
        )
        Thread {
            try {
                // error() throws IllegalStateException, which the catch below shows as an emission
                // failure.
                val client = PdvOfflineAppContext.erpSyncClientOrNull()
                    ?: error("Sem conexao com o ERP. Faca login.")
                val engine = PdvOfflineAppContext.requireSyncEngine()
                if (preferLocalNfceEmission()) {
                    runLocalNfceEmission(client, engine, saved, snap, seq, outboxId, payload)
                } else {
                    runServerNfceEmission(client, engine, saved, snap, seq, outboxId, payload)
                }
            } catch (e: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Falha na emissao NFC-e: " + (e.message ?: e.javaClass.simpleName))
                }
            }
        }.apply {
            name = "pdv-post-sale-fiscal"
            isDaemon = true
        }.start()
    }

    private fun printDefinitiveNfceCupom(
        payload: OfflineSalePayloadV1,
        snap: PdvConfigSnapshot,
        snapshot: NfceLocalSnapshot,
    ): String? {
        // Prints only when the snapshot holds an access key; null means nothing was printed.
        if (!snapshot.hasChave()) return null
        return ReceiptPrinter.printSaleReceipt(
            payload,
            snap,
            nfceSnapshot = snapshot,
            mode = ReceiptPrintMode.FISCAL_NFCE_M65,
        )
    }

    private fun runLocalNfceEmission(
        client: ErpSyncClient,
        engine: SyncEngine,
        saved: Sale,
        snap: PdvConfigSnapshot,
        seq: String,
        outboxId: String,
        payload: OfflineSalePayloadV1,
    ) {
        // Emission with the terminal's own certificate, tied to this sale's outbox event.
        val outcome = LocalNfceEmissionService(
            PdvOfflineAppContext.fiscalCertificateService,
        ).emitLocalWithTerminalCertificate(
            client = client,
            syncEngine = engine,
            terminalId = PdvOfflineAppContext.terminalId,
            offlineSaleId = saved.id,
            eventId = outboxId,
            salePayload = payload,
        )
        when (outcome) {
            is LocalNfceEmissionOutcome.Success -> {
                // The queued event's payload is replaced by the patched one before printing, so
                // the outbox holds the fiscal data for this sale.
                PdvOfflineAppContext.localStore.updateOutboxPayload(
                    eventId = outboxId,
                    payloadJson = encodeOfflinePayload(outcome.payloadPatch),
                )
                val printed = printDefinitiveNfceCupom(outcome.payloadPatch, snap, outcome.snapshot)
                // Transmission channel reported by the local service, shown to the operator.
                val via =
                    when (outcome.transmissionChannel) {
                        NfceTransmissionChannel.PC ->
                            "SEFAZ neste computador"
                        NfceTransmissionChannel.SERVER_FALLBACK ->
                            "servidor (fallback)"
                        NfceTransmissionChannel.CONTINGENCY_PENDING ->
                            "contingencia offline (pendente SEFAZ)"
                    }
                Platform.runLater {
                    // Only the digits of the access key are shown, and the key line is left out
                    // when empty.
                    val chaveEfetiva = outcome.snapshot.chaveAcesso.filter { it.isDigit() }
                    alert(
                        Alert.AlertType.INFORMATION,
                        buildString {
                            append("NFC-e ")
                            append(if (outcome.contingencyPending) "pendente de transmissao" else "autorizada")
                            append(" para a venda OFFLINE #")
                            append(seq)
                            append(".")
                            append("\nVia: ")
                            append(via)
                            if (chaveEfetiva.isNotEmpty()) {
                                append("\nChave: ")
                                append(chaveEfetiva)
                            }
                            if (printed != null) {
                                append("\n\nCupom definitivo impresso.")
                            }
                        },
                    )
                }
            }
            is LocalNfceEmissionOutcome.Failure -> Platform.runLater {
                alert(Alert.AlertType.WARNING, "NFC-e: " + outcome.reason)
            }
        }
    }

    private fun runServerNfceEmission(
        client: ErpSyncClient,
        engine: SyncEngine,
        saved: Sale,
        snap: PdvConfigSnapshot,
        seq: String,
        outboxId: String,
        payload: OfflineSalePayloadV1,
    ) {
        // Waits for the ERP to import the sale and return its POS id. An import failure, or an id
        // of zero or below, ends with a warning, and emission can be retried from the history.
        val wait = NfceSaleImportWait.waitForImportedPosId(
            client = client,
            syncEngine = engine,
            eventId = outboxId,
        )
        if (wait.importFailed) {
            Platform.runLater {
                alert(Alert.AlertType.WARNING, wait.importError ?: "Importacao falhou no ERP.")
            }
            return
        }
        val posSaleId = wait.importedPosId
        if (posSaleId <= 0) {
            Platform.runLater {
                alert(
                    Alert.AlertType.WARNING,
                    "A venda ainda nao entrou no ERP. A sincronizacao continua em segundo plano; emita de novo pelo Historico quando importar.",
                )
            }
            return
        }
        when (val emit = client.emitNfceForPos(posSaleId, eventId = outboxId)) {
            is EmitNfceForPosResult.Success -> {
                val ch = emit.chaveAcesso?.filter { it.isDigit() }.orEmpty()
                // A snapshot is stored and printed only when the returned key has exactly 44
                // digits, the length of an NFC-e access key.
                val snapshot =
                    if (ch.length == 44) {
                        NfceLocalSnapshot(
                            outboxId,
                            importedPosId = posSaleId,
                            nfceId = emit.nfceId ?: 0,
                            chaveAcesso = ch,
                            numero = emit.numero.orEmpty(),
                            serie = emit.serie.orEmpty(),
                            protocolo = emit.protocolo.orEmpty(),
                            qrcodeUrl = emit.qrcodeUrl.orEmpty(),
                            danfcePdfUrl = emit.danfcePdfUrl.orEmpty(),
                        ).also { PdvOfflineAppContext.localStore.upsertNfceSnapshot(it) }
                    } else {
                        null
                    }
                val definitivePrint =
                    snapshot?.let { printDefinitiveNfceCupom(payload, snap, it) }
                Platform.runLater {
                    showServerNfceEmissionResult(seq, emit, ch, definitivePrint)
                }
            }
            is EmitNfceForPosResult.Failure -> Platform.runLater {
                alert(Alert.AlertType.WARNING, "Falha ao emitir no servidor: " + emit.reason)
            }
        }
    }

    private fun checkoutSectionLabel(text: String, tooltipText: String? = null): Label =
        Label(text).apply {
            style = "-fx-font-size: 12px; -fx-text-fill: #334155;"
            if (!tooltipText.isNullOrBlank()) {
                tooltip = Tooltip(tooltipText)
            }
            isWrapText = false
            textOverrun = OverrunStyle.ELLIPSIS
            alignment = Pos.CENTER_LEFT
        }

    private fun buildLabeledField(labelText: String, fieldNode: Node, tooltipText: String? = null): VBox {
        val caption = Label(labelText.uppercase(Locale.ROOT)).apply {
            styleClass.add("pdv-checkout-field-label")
            if (!tooltipText.isNullOrBlank()) {
                tooltip = Tooltip(tooltipText)
            }
            isWrapText = false
            textOverrun = OverrunStyle.ELLIPSIS
            alignment = Pos.CENTER_LEFT
        }
        // A Region field is stretched to the full width; the caption is upper-cased with
        // Locale.ROOT.
        if (fieldNode is Region) {
            fieldNode.maxWidth = Double.MAX_VALUE
        }
        return VBox(2.0).apply {
            styleClass.add("pdv-checkout-labeled-field")
            maxWidth = Double.MAX_VALUE
            children.addAll(caption, fieldNode)
        }
    }

    private fun effectiveMaxCreditInstallments(): Int {
        val fromCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )?.pdvOfflineMaxCreditInstallments
        // Snapshot value or 12, clamped to 1..48: 60 becomes 48 and 0 becomes 1.
        return (fromCfg ?: 12).coerceIn(1, 48)
    }

    private fun rebuildCreditInstallmentsComboChoices() {
        val max = effectiveMaxCreditInstallments()
        // A maximum of 3 gives "1x à vista", "2x" and "3x".
        creditInstallmentsCombo.items.setAll(
            (1..max).map { n -> if (n == 1) "1x à vista" else "${n}x" },
        )
    }

    private fun refreshCreditInstallmentCapsAllRows() {
        val max = effectiveMaxCreditInstallments()
        for (row in paymentRows) {
            val cur = row.installmentsSpinner.value ?: 1
            // Each spinner gets a new factory for 1..max and keeps its value clamped, so 10 with a
            // maximum of 6 becomes 6.
            row.installmentsSpinner.valueFactory = SpinnerValueFactory.IntegerSpinnerValueFactory(1, max, cur.coerceIn(1, max))
        }
        rebuildCreditInstallmentsComboChoices()
    }

    private fun wireCreditDetailCardListeners() {
        // All three editors write to the first credit-like row only, and they skip while
        // syncingCreditDetailUi is set, that is, while refreshCreditDetailsPanel fills them.
        creditInstallmentsCombo.setOnAction {
            if (syncingCreditDetailUi) return@setOnAction
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@setOnAction
            val maxAllowed = effectiveMaxCreditInstallments()
            val inst = parseInstallmentsComboLabel(creditInstallmentsCombo.selectionModel.selectedItem ?: "1x à vista").coerceIn(1, maxAllowed)
            ui.installmentsSpinner.valueFactory.value = inst
            persistActiveDraft()
        }
        creditNsuField.textProperty().addListener { _, _, v ->
            if (syncingCreditDetailUi) return@addListener
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@addListener
            ui.creditAuthCode = v
            persistActiveDraft()
        }
        creditBrandCombo.setOnAction {
            if (syncingCreditDetailUi) return@setOnAction
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@setOnAction
            val pick = creditBrandCombo.selectionModel.selectedItem ?: return@setOnAction
            ui.cardBrandWire = pick.wire.trim()
            persistActiveDraft()
        }
    }

    private fun parseInstallmentsComboLabel(label: String): Int {
        // "1x à vista" gives 1, "12x" gives 12, no digits gives 1, and "60x" gives 48.
        val digits = label.filter { it.isDigit() }.toIntOrNull()
        return digits?.coerceIn(1, 48) ?: 1
    }

    // Loads the first credit row's installments, NSU and brand into the shared editors under
    // syncingCreditDetailUi; with no credit row it only hides the Cartão button. The rows then
    // update their spinner visibility.
    private fun refreshCreditDetailsPanel() {
        val creditRow = paymentRows.find { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) }
        if (creditRow == null) {
            creditDetailsDialogBtn.isManaged = false
            creditDetailsDialogBtn.isVisible = false
            paymentRows.forEach { it.syncInstallmentsVisibility() }
            return
        }
        creditDetailsDialogBtn.isManaged = true
        creditDetailsDialogBtn.isVisible = true
        syncingCreditDetailUi = true
        try {
            rebuildCreditInstallmentsComboChoices()
            val maxAllowed = effectiveMaxCreditInstallments()
            // The row's value is clamped to the current cap and written back.
            val inst = (creditRow.installmentsSpinner.value ?: 1).coerceIn(1, maxAllowed)
            creditRow.installmentsSpinner.valueFactory.value = inst
            val label = if (inst == 1) "1x à vista" else "${inst}x"
            if (creditInstallmentsCombo.items.contains(label)) {
                creditInstallmentsCombo.selectionModel.select(label)
            }
            creditNsuField.text = creditRow.creditAuthCode
            val wire = creditRow.cardBrandWire.trim().lowercase()
            val pick = creditBrandCombo.items.firstOrNull { it.wire.equals(wire, ignoreCase = true) }
            if (pick != null) {
                creditBrandCombo.selectionModel.select(pick)
            } else {
                creditBrandCombo.selectionModel.selectFirst()
            }
        } finally {
            syncingCreditDetailUi = false
        }
        paymentRows.forEach { it.syncInstallmentsVisibility() }
    }

    private fun showPixHelpDialog() {
        val body = buildString {
            if (pixCheckoutHint.text.isNotBlank()) {
                append(pixCheckoutHint.text.trim()).append("\n\n")
            }
            if (pixManualConfirmLabel.text.isNotBlank()) {
                append(pixManualConfirmLabel.text.trim())
            }
        }
        if (body.isBlank()) {
            alert(Alert.AlertType.INFORMATION, "Sem instrucoes PIX no momento.")
            return
        }
        alert(Alert.AlertType.INFORMATION, body)
    }

    private fun showCreditDetailsModal() {
        // The shared card is moved from the hidden holder into the dialog's scroll pane, since a
        // node can have only one parent; closing the dialog moves it back.
        creditDetailHolder.children.clear()
        creditDetailCard.isManaged = true
        creditDetailCard.isVisible = true

        val scroll = ScrollPane(creditDetailCard).apply {
            isFitToWidth = true
            prefViewportWidth = 500.0
            prefViewportHeight = 360.0
        }
        val dlg = Dialog<Void>().apply {
            title = "Cartao de credito"
            headerText = "Parcelamento, NSU e bandeira"
            dialogPane.content = scroll
            dialogPane.buttonTypes.setAll(ButtonType.CLOSE)
            setOnHidden {
                scroll.content = null
                creditDetailHolder.children.clear()
                creditDetailHolder.children.add(creditDetailCard)
            }
        }
        dlg.showAndWait()
    }

    private fun onCreditInstallmentSpinnerChanged(row: PaymentRowUi, value: Int) {
        // Only the first credit row mirrors its spinner into the combo; other rows keep their own
        // value.
        if (syncingCreditDetailUi) return
        val creditRow = paymentRows.find { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        if (creditRow !== row) return
        syncingCreditDetailUi = true
        try {
            val maxAllowed = effectiveMaxCreditInstallments()
            val v = value.coerceIn(1, maxAllowed)
            val label = if (v == 1) "1x à vista" else "${v}x"
            if (creditInstallmentsCombo.items.contains(label)) {
                creditInstallmentsCombo.selectionModel.select(label)
            }
        } finally {
            syncingCreditDetailUi = false
        }
    }

    private fun onPaymentDraftTouched() {
        // Errors while saving the draft are swallowed, so row listeners never fail because of it.
        runCatching { persistActiveDraft() }
    }

    private fun rebuildPaymentChipsRow() {
        // Five fixed chips. Each maps to an available key through findKeyForChip, is disabled when
        // none matches, and explains the mapping in its tooltip. Keys without a chip go to the
        // Mais... menu.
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
                                // For example, the credit chip mapped to a key "credito" shows the
                                // configured label and that key.
                                mapped != spec.chipKey -> "Mapeia para método '$actualLabel' (chave $mapped)."
                                else -> actualLabel
                            },
                        )
                    isDisable = mapped == null
                    setOnAction { applyChipSelection(spec.chipKey) }
                }
            paymentChipButtons[spec.chipKey] = toggle
            paymentChipsRowHost.children += toggle
            HBox.setHgrow(toggle, Priority.ALWAYS)
        }

        // Keys that no chip claims, such as "cashback" or "other", become menu items that select
        // that method directly.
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

        // The chips are rebuilt from scratch, so their selection is restored from the first
        // payment row.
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

    private fun applyChipSelection(chipKey: String) {
        // Ignored while the chips are being synced by code.
        if (syncingChipSelection) return
        val availableKeys = availablePayments.map { it.key }
        val actualKey = PaymentChipUiLogic.findKeyForChip(chipKey, availableKeys)
        // An unmapped chip shows a warning, and the chips are restored from the first row, undoing
        // the toggle.
        if (actualKey == null) {
            alert(Alert.AlertType.WARNING, "Forma de pagamento '$chipKey' não está configurada para este caixa.")
            syncChipsFromFirstPaymentRow()
            return
        }
        applyMethodKey(actualKey)
    }

    private fun applyMethodKey(methodKey: String) {
        // Changes only the first payment row; the other rows keep their methods.
        ensurePaymentRowsInitialized()
        val firstRow = paymentRows.firstOrNull() ?: return
        val target = firstRow.methodCombo.items.firstOrNull { it.key.equals(methodKey, true) } ?: return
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
        // A cash method copies the row amount into the cash panel and moves focus to the received
        // field in a later pulse.
        if (PaymentCashTrocoLogic.isCashMethodKey(target.key)) {
            syncPaymentRowToCashPanel()
            Platform.runLater { cashReceivedField.requestFocus() }
        }
    }

    private fun syncChipsFromFirstPaymentRow() {
        // Exactly the chip mapped from the first row's key is selected, or none when the key has
        // no chip; in that case the Mais... button is marked active.
        val first = paymentRows.firstOrNull()
        val firstKey = first?.methodCombo?.selectionModel?.selectedItem?.key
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
        refreshCreditDetailsPanel()
    }

    private fun wireCheckoutCustomerComboMinWidth(checkoutPane: BorderPane) {
        // The customer combo's minimum width is 160 below 460 px, 220 below 620 px and 280
        // otherwise; the same width drives the cart column visibility.
        val applyMin = {
            val w = checkoutPane.width.coerceAtLeast(1.0)
            customerCombo.minWidth = if (w < 460) 160.0 else if (w < 620) 220.0 else 280.0
            applyCartColumnVisibility(w)
        }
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
        // A blank nullText leaves the prompt alone.
        if (!nullText.isNullOrBlank()) {
            combo.promptText = nullText
        }
        combo.buttonCell =
            object : ListCell<T>() {
                override fun updateItem(item: T?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty) {
                        text = null
                        style = null
                        graphic = null
                        return
                    }
                    // A null item shows nullText when one is given; otherwise textProvider handles
                    // null.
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
        // Any key containing "pix" counts, which also covers "pix" itself and hub keys ending in
        // ":pix".
        return k == "pix" || k.contains("pix") || (k.startsWith("hub:") && k.endsWith(":pix"))
    }

    private fun isHubPixMethodKey(key: String): Boolean {
        val k = key.lowercase().trim()
        return k.startsWith("hub:") && k.endsWith(":pix")
    }

    private fun gatewayPixPollingKind(session: GatewayPixSession): String =
        when {
            // The session kind decides the poll kind. Without a known kind, a non-blank gateway
            // payment id picks the second kind, and anything else polls as "hub_pix".
            session.kind == "pix_module" -> "pix_module"
            session.kind == "asaas_hub" -> "asaas_hub"
            !session.asaasPaymentId.isNullOrBlank() -> "asaas_hub"
            else -> "hub_pix"
        }

    private fun shouldOfferAutomaticGatewayPix(snap: PdvConfigSnapshot?, methodKey: String): Boolean {
        // Hub PIX keys always qualify when there is a snapshot; the plain "pix" key qualifies only
        // with the PIX module active and not in manual mode.
        val s = snap ?: return false
        if (isHubPixMethodKey(methodKey)) {
            return true
        }
        val k = methodKey.lowercase().trim()
        return k == "pix" &&
            s.pixModuleActive &&
            !s.pixManualGateway
    }

    private fun cancelGatewayPixForRow(row: PaymentRowUi) {
        // Stops polling only; the session stays unless the caller clears it.
        row.gatewayPixPollTimeline?.stop()
        row.gatewayPixPollTimeline = null
    }

    private fun requestGatewayPixIfNeeded(row: PaymentRowUi) {
        val snap =
            PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))
        // Runs from the row's 700 ms debounce. A method that is not a gateway PIX stops polling
        // and clears the session.
        val methodKey = row.methodCombo.selectionModel.selectedItem?.key?.trim() ?: return
        if (!shouldOfferAutomaticGatewayPix(snap, methodKey)) {
            cancelGatewayPixForRow(row)
            row.gatewayPixSession = null
            return
        }
        val amt = parseMoney(row.amountField.text).setScale(2, RoundingMode.HALF_UP)
        if (amt <= BigDecimal.ZERO) return
        val prev = row.gatewayPixSession
        // A session for the same method within 0.01 of the amount is kept, so retyping the same
        // value does not open a second charge.
        if (prev != null && prev.methodCode == methodKey && prev.amount.subtract(amt).abs() <= BigDecimal("0.01")) {
            return
        }
        cancelGatewayPixForRow(row)
        row.gatewayPixSession = null
        // Without an ERP client the old session is gone and no new charge opens.
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        val thread = Thread {
            val res = client.openPdvPixIntent(methodKey, amt, "PDV offline PIX")
            Platform.runLater {
                when (res) {
                    is PdvPixOpenResult.Failure -> {
                        // A failed open leaves the row PENDENTE, which blocks finalizeSale until
                        // the operator changes it.
                        row.stateCombo.selectionModel.select(PaymentState.PENDENTE)
                        alert(Alert.AlertType.WARNING, "Nao foi possivel gerar PIX no ERP: ${res.reason}")
                    }
                    is PdvPixOpenResult.Success -> {
                        // A manual-mode answer has nothing to show or poll.
                        if (res.manualMode) return@runLater
                        val session = GatewayPixSession(
                            res.kind,
                            methodKey,
                            amt,
                            res.txid,
                            res.asaasPaymentId,
                            res.copiaCola,
                            res.qrPayload,
                        )
                        row.gatewayPixSession = session
                        row.stateCombo.selectionModel.select(PaymentState.PENDENTE)
                        showGatewayPixChargeDialog(row, res)
                        startGatewayPixPolling(row)
                    }
                }
            }
        }
        thread.name = "pdv-gateway-pix-open"
        thread.isDaemon = true
        thread.start()
    }

    private fun startGatewayPixPolling(row: PaymentRowUi) {
        cancelGatewayPixForRow(row)
        // Polls every 3 s until the charge is paid, failed or expired, or until the timeline is
        // stopped.
        val session = row.gatewayPixSession ?: return
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        val kind = gatewayPixPollingKind(session)
        val timeline = Timeline(
            KeyFrame(Duration.seconds(3.0), EventHandler {
                pollGatewayPixStatus(client, kind, session, row, it)
            })
        )
        timeline.cycleCount = Animation.INDEFINITE
        row.gatewayPixPollTimeline = timeline
        timeline.play()
    }

    private fun showGatewayPixChargeDialog(row: PaymentRowUi, res: PdvPixOpenResult.Success) {
        // A PNG from the gateway is preferred; otherwise a QR is drawn from qrPayload; if neither
        // works, only a text hint is shown.
        val imgNode: Node = when {
            res.qrCodeBase64Png.isNotBlank() -> {
                val img = decodeBase64PngToImage(res.qrCodeBase64Png)
                if (img != null) {
                    ImageView(img).apply {
                        fitWidth = 260.0
                        fitHeight = 260.0
                        isPreserveRatio = true
                        isSmooth = false
                    }
                } else {
                    Label("Use o codigo copia-e-cola abaixo.")
                }
            }
            else -> {
                val qr = generateQrCodeImage(res.qrPayload, 280)
                if (qr != null) {
                    ImageView(qr).apply {
                        fitWidth = 260.0
                        fitHeight = 260.0
                        isPreserveRatio = true
                        isSmooth = false
                    }
                } else {
                    Label("QR indisponivel; use copia-e-cola.")
                }
            }
        }
        val statusLabel = Label("Aguardando pagamento no app do banco...").apply {
            style = "-fx-font-size: 12px; -fx-text-fill: #64748b;"
        }
        val copyBtn = Button("Copiar codigo PIX").apply {
        setOnAction {
            val cb = Clipboard.getSystemClipboard()
            cb.setContent(ClipboardContent().apply { putString(res.copiaCola) })
        }
        }
        val dlg = Dialog<Any>().apply {
            // A Dialog is application-modal by default; the charge dialog must leave the pane usable.
            initModality(Modality.NONE)
            title = "PIX — pagar com QR ou copia e cola"
            headerText = "Escaneie no app do banco ou copie o codigo."
            dialogPane.buttonTypes.addAll(ButtonType.CLOSE)
            dialogPane.content = VBox(10.0, imgNode, statusLabel, copyBtn).apply {
                padding = Insets(10.0)
                alignment = Pos.CENTER
            }
            // Closing the dialog abandons an unpaid charge: polling stops and the session is
            // cleared, so changing the row later opens a new charge. A confirmed charge keeps it.
            setOnCloseRequest {
                cancelGatewayPixForRow(row)
                if (row.stateCombo.selectionModel.selectedItem != PaymentState.CONFIRMADO) {
                    row.gatewayPixSession = null
                }
            }
        }
        dlg.show()
    }

    private fun decodeBase64PngToImage(b64: String): Image? {
        val raw = b64.trim()
        if (raw.isEmpty()) return null
        // Malformed base64 makes the decoder throw, which returns null.
        return try {
            val bytes = Base64.getDecoder().decode(raw)
            Image(ByteArrayInputStream(bytes))
        } catch (_: Exception) {
            null
        }
    }

    private fun updateCatalogFilteredCountLabel(category: String?, repF: String?, repNomeOficial: String?, repNf: String?) {
        // Counts with the same text and filters as runSearch.
        val n = PdvOfflineAppContext.localStore.countCatalogMatching(
            searchField.text,
            category,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        val repOpt = representadaSaleCombo.selectionModel.selectedItem
        // The representada name is added only when a real representada filters the catalogue.
        val okRep = repF != null && repF != "0" && repOpt != null && repOpt.id != "0"
        val repName = if (okRep) repOpt.displayLabel().trim() else ""
        catalogFilteredCountLabel.text = if (okRep && repName.isNotEmpty()) {
            "$n produtos · $repName"
        } else {
            "$n produtos no catalogo local"
        }
    }

    private fun computeNet(): BigDecimal {
        // Same net formula as updateFooterSummary and finalizeSale.
        val sub = cartLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.lineTotal()) }
        val disc = effectiveCartDiscount(sub)
        return sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
    }

    private fun ensurePaymentRowsInitialized() {
        // At least one payment row must exist before chips or methods are applied.
        if (paymentRows.isEmpty()) {
            addPaymentRowInternal()
        }
    }

    private fun addPaymentRowInternal() {
        val row = PaymentRowUi()
        row.methodCombo.items.setAll(availablePayments)
        paymentRows.add(row)
        paymentRowsContainer.children.add(row.row)
        row.methodCombo.selectionModel.selectFirst()
        row.syncInstallmentsVisibility()
        // Only the first row is prefilled with the net total; later rows start empty so the
        // operator can split the amount.
        row.amountField.text = if (paymentRows.size == 1) formatMoney(computeNet()) else ""
        updateRemoveButtonVisibility()
        updateSplitPaymentButtonState()
        updatePaymentRemainLabel()
        refreshCreditInstallmentCapsAllRows()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    private fun addPaymentRow() {
        // Limit of 3 rows, matching the 3-method limit checked at finalize.
        if (paymentRows.size >= 3) {
            alert(Alert.AlertType.INFORMATION, "No maximo 3 formas de pagamento (mesmo limite do PDV web).")
            return
        }
        addPaymentRowInternal()
    }

    private fun removePaymentRow(ui: PaymentRowUi) {
        // The last row is never removed. A removed row's PIX polling stops and its session is
        // cleared first.
        if (paymentRows.size <= 1) return
        cancelGatewayPixForRow(ui)
        ui.gatewayPixSession = null
        paymentRowsContainer.children.remove(ui.row)
        paymentRows.remove(ui)
        updateRemoveButtonVisibility()
        updateSplitPaymentButtonState()
        syncPaymentAmountsIfSingleRow()
        updatePaymentRemainLabel()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    private fun updateRemoveButtonVisibility() {
        val multi = paymentRows.size > 1
        paymentRows.forEach { r ->
            r.removeBtn.isVisible = multi
            r.removeBtn.isManaged = multi
        }
    }

    private fun updateSplitPaymentButtonState() {
        paymentRows.forEachIndexed { i, r ->
            val showSplit = i == paymentRows.lastIndex && paymentRows.size < 3
            // Split shows only on the last row, and only while fewer than 3 rows exist.
            r.splitPaymentBtn.isVisible = showSplit
            r.splitPaymentBtn.isManaged = showSplit
        }
    }

    private fun refreshPaymentCombosOnly() {
        paymentRows.forEach { r ->
            // Same methods: the list is left alone, since setAll drops the row's selected method.
            if (r.methodCombo.items != availablePayments) r.methodCombo.items.setAll(availablePayments)
            // setAll can leave the combo with no selection (the index may stay while the item is
            // gone); the first method is reselected so every row keeps a method.
            if (r.methodCombo.selectionModel.selectedItem == null) {
                r.methodCombo.selectionModel.selectFirst()
            }
            r.syncInstallmentsVisibility()
            r.syncSelectedMethodLabel()
            r.syncPixQrVisibility()
        }
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    /**
     * Singular em dinheiro: sem faixa de linhas de pagamento.
     * Outro método avulso ou várias linhas: faixa visível.
     */
    private fun applyPaymentRowsStripVisibility() {
        // One cash row hides the strip and shows the cash panel instead; one PIX row, or two rows
        // of any kind, show it.
        val cashOnly = paymentRows.size == 1 && isPrimaryCashPayment()
        val showStrip = paymentRows.size > 1 || (paymentRows.size == 1 && !cashOnly)
        paymentRowsContainer.isVisible = showStrip
        paymentRowsContainer.isManaged = showStrip
        refreshStandalonePixQrBar()
        refreshCashTrocoPanel()
    }

    private fun isPrimaryCashPayment(): Boolean {
        // Only the first row matters, even when several rows exist.
        val key = paymentRows.firstOrNull()?.methodCombo?.selectionModel?.selectedItem?.key
        return PaymentCashTrocoLogic.isCashMethodKey(key)
    }

    private fun wireCashTrocoFields() {
        // Both listeners act only while the cash panel is visible; the amount field also flows
        // into the single cash row.
        cashAmountField.textProperty().addListener { _, _, _ ->
            if (!cashTrocoPanel.isVisible) return@addListener
            syncCashPanelToPaymentRow()
            refreshCashTrocoPanel()
            updatePaymentRemainLabel()
        }
        cashReceivedField.textProperty().addListener { _, _, _ ->
            if (!cashTrocoPanel.isVisible) return@addListener
            refreshCashTrocoPanel()
            updatePaymentRemainLabel()
        }
    }

    private fun syncCashPanelToPaymentRow() {
        // Only a single cash row is mirrored.
        if (paymentRows.size != 1 || !isPrimaryCashPayment()) return
        paymentRows[0].amountField.text = cashAmountField.text
    }

    private fun syncPaymentRowToCashPanel() {
        if (paymentRows.size != 1 || !isPrimaryCashPayment()) return
        val amt = paymentRows[0].amountField.text?.trim().orEmpty()
        // An empty row amount leaves the panel unchanged.
        if (amt.isNotEmpty()) {
            cashAmountField.text = amt
        }
    }

    private fun cashDueFromPanelOrRows(): BigDecimal =
        when {
            paymentRows.isEmpty() -> BigDecimal.ZERO
            // With split rows the panel amount is not mirrored into them, so the cash rows give the due.
            cashTrocoPanel.isVisible && paymentRows.size == 1 -> {
                val v = parseMoney(cashAmountField.text)
                // A panel amount of zero or less falls back to the net total.
                if (v > BigDecimal.ZERO) v else computeNet()
            }
            else -> cashPaidFromPaymentRows()
        }

    private fun refreshCashTrocoPanel() {
        // The panel appears only for a cash first row, in sale mode, with items in the cart.
        val show = paymentRows.isNotEmpty() && isPrimaryCashPayment() &&
            selectedOperationMode() == CheckoutOperationMode.SALE && cartLines.isNotEmpty()
        cashTrocoPanel.isVisible = show
        cashTrocoPanel.isManaged = show
        if (!show) {
            return
        }
        // Valor devido: só atualiza automaticamente enquanto o campo estiver vazio ou <= 0.
        val net = computeNet()

        // Only an empty or non-positive amount is replaced here by the net total.
        if (cashAmountField.text.isNullOrBlank() || parseMoney(cashAmountField.text).compareTo(BigDecimal.ZERO) <= 0) {
            cashAmountField.text = formatMoney(net)
            syncCashPanelToPaymentRow()
        }
        val due = cashDueFromPanelOrRows()
        val received = parseMoney(cashReceivedField.text)
        val troco = PaymentCashTrocoLogic.computeChange(due, received)
        cashTrocoValueLabel.text = "R$ ${formatMoney(troco)}"
        // Both classes are removed and the base class is added back, plus the zero modifier when
        // there is no change.
        cashTrocoValueLabel.styleClass.removeAll("pdv-cash-troco-value", "pdv-cash-troco-value--zero")
        if (troco > BigDecimal.ZERO) cashTrocoValueLabel.styleClass.add("pdv-cash-troco-value")
        else cashTrocoValueLabel.styleClass.addAll("pdv-cash-troco-value", "pdv-cash-troco-value--zero")
    }

    private fun resolveCashReceivedForFinalize(cashDue: BigDecimal): BigDecimal? {
        // Order: a due of zero or less gives 0; then a positive panel value; then, if the panel is
        // visible, a dialog prefilled with the due, where blank or cancel gives null; otherwise
        // the due itself, meaning exact cash.
        if (cashDue <= BigDecimal.ZERO) return BigDecimal.ZERO
        val fromPanel = parseMoney(cashReceivedField.text)
        if (fromPanel > BigDecimal.ZERO) return fromPanel
        if (cashTrocoPanel.isVisible) {
            val dlg = TextInputDialog(formatMoney(cashDue))
            dlg.title = "Valor recebido"
            dlg.headerText = "Pagamento em dinheiro"
            dlg.contentText = "Informe quanto o cliente entregou (R$):"
            val raw = dlg.showAndWait().orElse(null)?.trim().orEmpty()
            if (raw.isEmpty()) return null
            return parseMoney(raw)
        }
        return cashDue
    }

    private fun refreshStandalonePixQrBar() {
        // Only a single PIX row gets the standalone QR bar; with several rows, each row shows its
        // own QR button.
        val show = paymentRows.size == 1 && isPixLikeMethodKey(
            paymentRows.first().methodCombo.selectionModel.selectedItem?.key?.lowercase() ?: ""
        )
        standalonePixQrRow.isVisible = show
        standalonePixQrRow.isManaged = show
    }

    /** Uma forma de pagamento: mantém o valor alinhado ao total (PIX entre outros). */
    private fun syncPaymentAmountsIfSingleRow() {
        // Overwrites the single row's amount with the net, including an amount typed by the
        // operator; a cash row also updates the panel.
        if (paymentRows.size != 1) return
        val net = computeNet()
        val t = formatMoney(net)
        paymentRows[0].amountField.text = t
        if (isPrimaryCashPayment()) cashAmountField.text = t
    }

    /**
     * Sums only rows whose method key PaymentCashTrocoLogic.isCashMethodKey accepts; rows without
     * a selected method are skipped.
     */
    private fun cashPaidFromPaymentRows(): BigDecimal =
        paymentRows.fold(BigDecimal.ZERO) { acc, r ->
            val choice = r.methodCombo.selectionModel.selectedItem ?: return@fold acc
            val m = choice.key.lowercase()
            if (PaymentCashTrocoLogic.isCashMethodKey(m)) acc.add(parseMoney(r.amountField.text)) else acc
        }

    private fun updatePaymentRemainLabel() {
        // With no rows, the text is blank and the default style applies.
        if (paymentRows.isEmpty()) {
            paymentRemainLabel.text = ""
            paymentRemainLabel.style = "-fx-font-size: 11px; -fx-text-fill: #64748b; -fx-padding: 0;"
            refreshStandalonePixQrBar()
            return
        }
        val net = computeNet()
        val sum = paymentRows.fold(BigDecimal.ZERO) { acc, r -> acc.add(parseMoney(r.amountField.text)) }
        // signed = paid − net. Within 0.01 the label reads OK; below −0.01 it reads short;
        // otherwise it reads over, called change when cash rows cover the excess. Net 50 with one
        // cash row of 60 is over by 10, covered by the 60 in cash.
        val signed = sum.subtract(net)
        val tol = BigDecimal("0.01")
        val netFmt = formatMoney(net)
        val sumFmt = formatMoney(sum)
        // Change from the cash panel counts only when a received amount was typed.
        val cashPanelTroco = if (cashTrocoPanel.isVisible) {
            val due = cashDueFromPanelOrRows()
            val recv = parseMoney(cashReceivedField.text)
            if (recv > BigDecimal.ZERO) PaymentCashTrocoLogic.computeChange(due, recv) else BigDecimal.ZERO
        } else {
            BigDecimal.ZERO
        }
        paymentRemainLabel.text = when {
            signed.abs() <= tol -> {
                val trocoHint =
                    if (cashPanelTroco > BigDecimal.ZERO) " Troco: R$ ${formatMoney(cashPanelTroco)}." else ""
                "OK: total R$ $netFmt | pago R$ $sumFmt | diferenca R$ 0,00.$trocoHint"
            }
            signed < tol.negate() -> "A MENOR: falta R$ ${formatMoney(signed.negate())} (total R$ $netFmt | pago R$ $sumFmt)."
            else -> {
                // The excess shown is the panel change when positive, else the row surplus.
                val changeAmt = if (cashPanelTroco > BigDecimal.ZERO) cashPanelTroco else signed
                val cash = cashPaidFromPaymentRows()
                if (cash > BigDecimal.ZERO && cash >= changeAmt.subtract(tol))
                    "A MAIOR: excedente R$ ${formatMoney(changeAmt)} (troco por dinheiro). Total R$ $netFmt | pago R$ $sumFmt."
                else
                    "A MAIOR: excedente R$ ${formatMoney(changeAmt)} sem cobertura em dinheiro. Total R$ $netFmt | pago R$ $sumFmt."
            }
        }
        paymentRemainLabel.style = when {
            signed.abs() <= tol -> "-fx-font-size: 11px; -fx-text-fill: #15803d; -fx-padding: 0 0 1 0;"
            signed < tol.negate() -> "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-padding: 0 0 1 0;"
            else -> "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-padding: 0 0 1 0;"
        }
        // These refreshes run on every call, so amount edits keep the PIX hints, the QR bar and
        // the cash panel current.
        refreshPixCheckoutHint()
        refreshPixManualConfirmLabel()
        refreshStandalonePixQrBar()
        refreshCashTrocoPanel()
    }

    private fun pixManualTotalFromRows(): BigDecimal =
        paymentRows.fold(BigDecimal.ZERO) { acc, r ->
            val methodKey = r.methodCombo.selectionModel.selectedItem?.key?.lowercase() ?: ""
            // Only the exact key "pix" counts, not hub PIX keys.
            if (methodKey != "pix") return@fold acc
            acc.add(parseMoney(r.amountField.text))
        }

    private fun refreshPixManualConfirmLabel() {
        val pixTotal = pixManualTotalFromRows().setScale(2, RoundingMode.HALF_UP)
        // With no PIX amount the label is hidden and any earlier confirmation is dropped.
        if (pixTotal <= BigDecimal.ZERO) {
            pixManualConfirmLabel.isVisible = false
            pixManualConfirmLabel.text = ""
            pixManualConfirmedTotal = null
            return
        }
        val confirmed = pixManualConfirmedTotal?.setScale(2, RoundingMode.HALF_UP)
        // Confirmed while the stored total is within 0.01: a confirmed 50,00 with rows of 50,01
        // still counts, but 52,00 does not.
        val isConfirmed = confirmed != null && confirmed.subtract(pixTotal).abs() <= BigDecimal("0.01")
        pixManualConfirmLabel.isVisible = true
        if (isConfirmed) {
            pixManualConfirmLabel.style = "-fx-font-size: 11px; -fx-text-fill: #15803d;"
            pixManualConfirmLabel.text = "PIX manual confirmado pelo operador para R$ ${formatMoney(pixTotal)}."
        } else {
            pixManualConfirmLabel.style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
            pixManualConfirmLabel.text = "PIX manual pendente de confirmacao no banco/extrato para R$ ${formatMoney(pixTotal)}."
        }
    }

    private fun showPixManualQrDialog(pixKey: String) {
        // The QR encodes only the key, so the customer types the amount in the banking app.
        val qrImage = generateQrCodeImage(pixKey, 280)
        val qrNode: javafx.scene.Node = if (qrImage != null) {
            ImageView(qrImage).apply {
                fitWidth = 260.0
                fitHeight = 260.0
                isPreserveRatio = true
                isSmooth = false
            }
        } else {
            Label("Nao foi possivel gerar o QR localmente.")
        }
        val keyLabel = Label("Chave PIX: $pixKey").apply {
            isWrapText = true
            style = "-fx-font-size: 12px; -fx-text-fill: #334155;"
        }
        val warning = Label(
            "PIX manual: o operador deve confirmar no banco/extrato se o valor entrou antes de concluir a venda."
        ).apply {
            isWrapText = true
            style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
        }
        val copyBtn = Button("Copiar chave").apply {
        setOnAction {
            val content = ClipboardContent()
            content.putString(pixKey)
            Clipboard.getSystemClipboard().setContent(content)
        }
        }
        val dialog = Dialog<Any>().apply {
            title = "PIX manual (somente chave)"
            headerText = "Cliente pode ler o QR no celular sem digitar a chave."
            dialogPane.buttonTypes.add(ButtonType.OK)
            dialogPane.content = VBox(10.0, qrNode, keyLabel, warning, copyBtn).apply {
                padding = Insets(10.0)
                alignment = Pos.CENTER
            }
        }
        dialog.showAndWait()
    }

    private fun generateQrCodeImage(content: String, size: Int): javafx.scene.image.Image? {
        if (content.isBlank()) return null
        return try {
            // The ZXing BitMatrix is painted pixel by pixel, black for set modules and white
            // otherwise; encoding errors return null.
            val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            val img = WritableImage(size, size)
            val pw = img.pixelWriter
            for (y in 0 until size) {
                for (x in 0 until size) {
                    pw.setColor(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            img
        } catch (e: Exception) {
            null
        }
    }

    private fun confirmPixManualCreditBeforeFinalize(totalPix: BigDecimal): Boolean {
        val formatted = formatMoney(totalPix.max(BigDecimal.ZERO))
        val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "Confirmacao PIX manual"
            headerText = "Confirme o credito manualmente antes de concluir."
            contentText = "Foi identificado PIX manual no valor de R$ $formatted.\n" +
                "Voce ja confirmou no banco/extrato que o valor caiu na conta?\n" +
                "Apenas confirme se o credito estiver efetivamente recebido.\n" +
                "Ao confirmar, o status das linhas PIX sera marcado como CONFIRMADO."
            buttonTypes.setAll(ButtonType.YES, ButtonType.NO)
        }
        // Only an explicit YES counts; closing the dialog counts as NO.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES
    }

    // This part of the class handles the payment rows:
    // marking the PIX rows, the PIX checkout hint, clearing the rows after a sale, saving and
    // restoring the active sale draft, and showing alerts.
    // Members used here, declared elsewhere in the class:
    //   private fun selectCustomerOptionById(id: String)
    //   internal fun updateTotal(refreshTable: Boolean)
    //   private fun effectiveMaxCreditInstallments(): Int
    //   private fun refreshCreditInstallmentCapsAllRows()
    //   private fun refreshCreditDetailsPanel()
    //   private fun syncChipsFromFirstPaymentRow()
    //   private fun isPixLikeMethodKey(key: String): Boolean
    //   private fun cancelGatewayPixForRow(row: PaymentRowUi)
    //   private fun addPaymentRowInternal()
    //   private fun parseMoney(raw: String): BigDecimal
    //   private class PaymentRowUi
    //   private val row: HBox
    //   val methodCombo: ComboBox<PaymentChoice>
    //   val installmentsSpinner: Spinner<Int>
    //   var creditAuthCode: String
    //   var cardBrandWire: String
    //   val amountField: TextField
    //   val stateCombo: ComboBox<PaymentState>
    private fun markPixRowsState(newState: PaymentState) {
        for (row in paymentRows) {
            val k = row.methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            if (isPixLikeMethodKey(k)) {
                row.stateCombo.selectionModel.select(newState)
            }
        }
    }

    private fun refreshPixCheckoutHint() {
        val store = PdvOfflineAppContext.localStore
        val snap = PdvConfigSnapshot.fromJsonOrNull(store.getSyncMeta("pdv_config_snapshot"))
        val hasPix = paymentRows.any { row ->
            val k = row.methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            isPixLikeMethodKey(k)
        }
        if (!hasPix) {
            pixCheckoutHint.isVisible = false
            return
        }
        pixCheckoutHint.isVisible = true
        // The text depends on the snapshot: none, manual gateway with or without a key, automatic
        // gateway, or any other setup.
        pixCheckoutHint.text = when {
            snap == null ->
                "PIX: apos sincronizar, o ERP importa esta venda. Se usar modulo PIX em modo manual, confirme o recebimento no ERP (sem verificacao automatica de gateway neste terminal)."
            snap.pixManualGateway ->
                if (snap.pixManualKey.isNotBlank()) {
                    "PIX manual (modulo PIX): use o botao \"QR PIX\" para o cliente ler a chave sem digitar. O operador deve confirmar no banco/extrato antes de concluir a venda."
                } else {
                    "PIX manual (modulo PIX): chave PIX principal nao encontrada no ERP (PIX > Chaves). Cadastre/ative uma chave para liberar o QR e confirme manualmente o recebimento."
                }
            snap.pixModuleActive && !snap.pixManualGateway ->
                "PIX com gateway (PSP ou hub): ao informar o valor, o terminal gera a cobranca no ERP, mostra o QR e atualiza o status automaticamente quando o pagamento cair. Exige conexao com o servidor; se estiver offline, sincronize antes ou use outra forma."
            else ->
                "PIX: apos importar a venda no servidor, confira no modulo PIX ou em Pagamentos conforme a politica da empresa."
        }
    }

    private fun resetPaymentRowsAfterSale() {
        // Stops all PIX polling and clears the rows and the manual PIX confirmation. It then
        // empties the cash panel and the stored draft, and creates one fresh row prefilled with
        // the current net.
        paymentRows.forEach { cancelGatewayPixForRow(it) }
        paymentRowsContainer.children.clear()
        paymentRows.clear()
        pixManualConfirmedTotal = null
        pixManualConfirmLabel.isVisible = false
        pixManualConfirmLabel.text = ""
        cashAmountField.text = ""
        cashReceivedField.text = ""
        cashTrocoValueLabel.text = "R$ 0,00"
        PdvOfflineAppContext.localStore.clearActiveSaleDraft()
        addPaymentRowInternal()
    }

    /**
     * Unknown keys are ignored so drafts stored with extra fields still load, and defaults are
     * written so a saved draft holds every field.
     * Unknown keys are ignored and nulls are omitted, so drafts with extra or missing optional
     * fields still decode.
     * Lenient decoding: unknown fields are skipped, and invalid values for fields with defaults
     * fall back to those defaults, so stored JSON with extra or mismatched fields still loads.
     */
    private fun configureDraftJson(builder: JsonBuilder) {
        with(builder) {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
            coerceInputValues = true
        }
    }

    private fun persistActiveDraft() {
        // Rewrites the whole draft on each call: customer, warehouse, discounts, mode, cart lines
        // and payment rows. Rows without a method are skipped; prices and quantities are saved as
        // BigDecimal plain strings, and amounts as typed.
        val customerId = customerCombo.selectionModel.selectedItem?.id
        val warehouseId = warehouseCombo.selectionModel.selectedItem?.id
        val discount = discountField.text.trim().ifEmpty { "0,00" }
        val discountPedido = pedidoDiscountField.text.trim().ifEmpty { "0,00" }
        val operationMode = operationModeCombo.selectionModel.selectedItem.orEmpty()
        val draft = ActiveSaleDraft(
            customerId = customerId,
            warehouseId = warehouseId,
            discount = discount,
            discountPedido = discountPedido,
            operationMode = operationMode,
            items = cartLines.map { line ->
                ActiveSaleDraftItem(
                    productId = line.productId,
                    name = line.name,
                    unitPrice = line.unitPrice.toPlainString(),
                    quantity = line.quantity.toPlainString(),
                    availableStock = line.availableStock.toPlainString(),
                )
            },
            payments = paymentRows.mapNotNull { row ->
                val key = row.methodCombo.selectionModel.selectedItem?.key ?: return@mapNotNull null
                ActiveSaleDraftPayment(
                    methodKey = key,
                    amount = row.amountField.text.trim(),
                    installments = row.installmentsSpinner.value ?: 1,
                    state = row.stateCombo.selectionModel.selectedItem?.name ?: PaymentState.CONFIRMADO.name,
                    creditAuthCode = row.creditAuthCode,
                    cardBrand = row.cardBrandWire,
                )
            },
        )
        PdvOfflineAppContext.localStore.saveActiveSaleDraft(draftJson.encodeToString(ActiveSaleDraft.serializer(), draft))
    }

    private fun restoreDraftIfAny() {
        // Only the draft read at construction is used; unreadable JSON or a draft without items is
        // ignored.
        val raw = draftAtStartup ?: return
        val draft = runCatching {
            draftJson.decodeFromString(ActiveSaleDraft.serializer(), raw)
        }.getOrNull() ?: return
        if (draft.items.isEmpty()) return

        // A quantity of zero or below becomes 1; stock is restored as saved, so -1 lines stay
        // unchecked.
        cartLines.setAll(
            draft.items.map { item ->
                CartLine(
                    productId = item.productId,
                    name = item.name,
                    unitPrice = parseMoney(item.unitPrice),
                    quantity = parseMoney(item.quantity).let { q -> if (q > BigDecimal.ZERO) q else BigDecimal.ONE },
                    availableStock = parseMoney(item.availableStock),
                )
            },
        )
        // The customer and warehouse are restored only if they are still present in the loaded
        // options.
        draft.customerId?.let { id -> selectCustomerOptionById(id) }
        draft.warehouseId?.let { id ->
            warehouseCombo.items.firstOrNull { it.id == id }?.let { warehouseCombo.selectionModel.select(it) }
        }
        if (draft.operationMode.isNotBlank()) {
            operationModeCombo.selectionModel.select(draft.operationMode)
        }
        discountField.text = draft.discount
        pedidoDiscountField.text = draft.discountPedido

        paymentRowsContainer.children.clear()
        paymentRows.clear()
        // At most 3 payment rows are restored; a method key that is no longer offered leaves the
        // row on its first method.
        draft.payments.take(3).forEach { p ->
            addPaymentRowInternal()
            val row = paymentRows.last()
            row.methodCombo.items.firstOrNull { it.key == p.methodKey }?.let { row.methodCombo.selectionModel.select(it) }
            row.amountField.text = p.amount
            // Installments are clamped to the current cap.
            row.installmentsSpinner.valueFactory.value = p.installments.coerceIn(1, effectiveMaxCreditInstallments())
            row.creditAuthCode = p.creditAuthCode
            row.cardBrandWire = p.cardBrand
            // An unknown state name falls back to CONFIRMADO.
            row.stateCombo.selectionModel.select(
                runCatching { PaymentState.valueOf(p.state) }.getOrElse { PaymentState.CONFIRMADO },
            )
        }
        if (paymentRows.isEmpty()) {
            addPaymentRowInternal()
        }
        refreshCreditInstallmentCapsAllRows()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        // With one restored row, updateTotal sets its amount to the net total, replacing the
        // stored value.
        updateTotal(refreshTable = true)
    }

    internal fun alert(type: Alert.AlertType, msg: String) {
        // Blocking (showAndWait); a blank message gets a fixed fallback text.
        val safeMsg = msg.trim().ifBlank { "Operacao concluida sem detalhes adicionais." }
        Alert(type, safeMsg).apply {
            title = "PDV Offline"
            headerText = null
            showAndWait()
        }
    }

    private fun showNewCustomerDialog() {
        val dialog = Dialog<ButtonType>()
        dialog.title = "Novo Cliente"
        dialog.headerText = "Cadastrar cliente no ERP"
        val nameField = TextField().apply { promptText = "Nome completo *" }
        val cpfField = TextField().apply { promptText = "CPF / CNPJ (opcional)" }
        val phoneField = TextField().apply { promptText = "Telefone (opcional)" }
        val msgLabel = Label().apply {
            isWrapText = true
            style = "-fx-text-fill: #a40000;"
        }
        val form = VBox(8.0).apply {
            padding = Insets(12.0)
            children.addAll(
                Label("Nome *:"),
                nameField,
                Label("CPF / CNPJ:"),
                cpfField,
                Label("Telefone:"),
                phoneField,
                msgLabel,
            )
        }
        dialog.dialogPane.content = form
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        val okBtn = dialog.dialogPane.lookupButton(ButtonType.OK)
        okBtn.isDisable = true
        // OK is enabled once the name has any non-blank text; the filter below consumes the click
        // while the trimmed name has fewer than 3 characters, which keeps the dialog open.
        nameField.textProperty().addListener { _, _, v -> okBtn.isDisable = v.isNullOrBlank() }
        okBtn.addEventFilter(
            ActionEvent.ACTION,
            object : EventHandler<ActionEvent> {
                override fun handle(event: ActionEvent) {
                    val nome = nameField.text.trim()
                    if (nome.length < 3) {
                        event.consume()
                        msgLabel.text = "Nome deve ter pelo menos 3 caracteres."
                    }
                }
            },
        )
        if (dialog.showAndWait().orElse(null) != ButtonType.OK) return
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            alert(Alert.AlertType.WARNING, "Sem conexão com o ERP. Faça login/sincronização primeiro.")
            return
        }
        val nome = nameField.text.trim()
        val doc = cpfField.text.trim()
        val phone = phoneField.text.trim()
        // O cadastro no ERP roda fora da thread de UI; o cliente criado entra na lista e fica selecionado.
        Thread {
            val r = client.createCustomer(nome, doc, phone)
            Platform.runLater {
                when (r) {
                    is CreateCustomerResult.Success -> {
                        // The new customer is merged as a search row with the typed document, then
                        // selected; an id that is already known keeps its existing option.
                        mergeRemoteCustomerRows(listOf(CustomerSearchRow(r.id, r.name, doc)))
                        selectCustomerOptionById(r.id)
                        alert(Alert.AlertType.INFORMATION, "Cliente ${r.name} cadastrado no ERP.")
                    }
                    is CreateCustomerResult.Failure ->
                        alert(Alert.AlertType.ERROR, "Erro ao cadastrar cliente: ${r.reason}")
                }
            }
        }.apply {
            isDaemon = true
            name = "pdv-customer-create-erp"
        }.start()
    }

    private fun showCashbackBalanceDialog() {
        val customer = customerCombo.selectionModel.selectedItem
        if (customer == null || customer.id == "0") {
            alert(Alert.AlertType.WARNING, "Selecione um cliente v\u00e1lido para consultar o saldo de cashback.")
            return
        }
        val dialog = Dialog<ButtonType>()
        dialog.title = "Saldo de Cashback"
        dialog.headerText = "Cliente: " + customer.label
        val balanceLabel = Label("Consultando saldo...").apply {
            style = "-fx-font-size: 14px; -fx-font-weight: bold;"
        }
        val pendingLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val totalEarnedLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val totalRedeemedLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val lastUpdatedLabel = Label("").apply { style = "-fx-font-size: 10px; -fx-text-fill: #999;" }
        val msgLabel = Label().apply {
            isWrapText = true
            style = "-fx-text-fill: #a40000;"
        }
        val content = VBox(10.0).apply {
            padding = Insets(12.0)
            children.addAll(
                balanceLabel,
                pendingLabel,
                Separator(Orientation.HORIZONTAL),
                totalEarnedLabel,
                totalRedeemedLabel,
                lastUpdatedLabel,
                msgLabel,
            )
        }
        dialog.dialogPane.content = content
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK)
        // The snapshot and balance are read on a worker thread, and labels are updated through
        // runLater. Without a snapshot no query is made.
        Thread {
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            Platform.runLater {
                if (snap == null) {
                    balanceLabel.text = ""
                    msgLabel.text = "Configuracao do ERP ainda nao disponivel."
                }
            }
            if (snap != null) {
                showCashbackBalance(customer, msgLabel, balanceLabel, pendingLabel, totalEarnedLabel, totalRedeemedLabel, lastUpdatedLabel)
            }
        }.start()
        dialog.showAndWait()
    }

    /** Aceita "R$ 1.234,56" ou "1234.56": o separador mais à direita é tratado como decimal. */
    private fun parseMoney(raw: String): BigDecimal {
        val s = raw.trim().replace("R$", "", ignoreCase = true).trim()
        if (s.isEmpty()) return BigDecimal.ZERO
        // "R$ 1.234,56" has its comma after the dot, so it parses as 1234.56; "1,234.56" has its
        // dot last, so it also gives 1234.56; "abc" gives 0.
        val lastComma = s.lastIndexOf(',')
        val lastDot = s.lastIndexOf('.')
        val normalized =
            if (lastComma > lastDot) s.replace(".", "").replace(",", ".") else s.replace(",", "")
        return normalized.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    // Rounded HALF_UP to 2 places, with a comma and no thousands separator: 1234.5 becomes
    // "1234,50".
    private fun formatMoney(v: BigDecimal): String =
        v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", ",")

    private fun bindConsumidorLabel() {
        fun sync() {
            val o = customerCombo.selectionModel.selectedItem
            // No selection shows "Cliente Balcao"; a selected option's label is shown as it is.
            consumidorNameLabel.text = o?.label?.trim()?.takeIf { it.isNotEmpty() } ?: "Cliente Balcao"
            updateCustomerCheckoutFootnote()
        }
        customerCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
        sync()
    }

    private fun bindRepresentadaStatus() {
        fun sync() {
            val r = representadaSaleCombo.selectionModel.selectedItem
            // The placeholder "0" and no selection both show a dash.
            statusRepresentadaLabel.text =
                if (r != null && r.id != "0") "Representada: " + r.displayLabel() else "Representada: \u2014"
        }
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
        sync()
    }

    private fun wireSceneAccelerators() {
        sceneProperty().addListener { _, _, scene ->
            scene ?: return@addListener
            // The shortcuts are put into the scene each time the pane joins one (same keys overwrite);
            // they act only while this pane is shown (its tab selected); a null scene, on detach, just skips.
            val acc = scene.accelerators ?: return@addListener
            // The pane counts as shown only when it and every ancestor are visible.
            fun shown() = generateSequence<Node>(this@PdvSalesPane) { it.parent }.all { it.isVisible }
            fun reg(code: KeyCode, action: () -> Unit) {
                // Each key runs its action in a later pulse, and only while the pane is shown.
                acc[KeyCodeCombination(code)] = Runnable { if (shown()) Platform.runLater { action() } }
            }
            reg(KeyCode.F1) { focusInformarConsumidor() }
            reg(KeyCode.F2) { focusBuscarProduto() }
            reg(KeyCode.F3) { consultarPreco() }
            reg(KeyCode.F4) { cancelarItemCarrinho() }
            reg(KeyCode.F5) { focusDescontoVenda() }
            reg(KeyCode.F6) { cancelarVendaComConfirmacao() }
            reg(KeyCode.F7) { finalizeOperation() }
            reg(KeyCode.F8) { abrirHistoricoVendas() }
            reg(KeyCode.F9) { avisoCaixaErp("Suprimento") }
            reg(KeyCode.F10) { avisoCaixaErp("Sangria") }
            reg(KeyCode.F11) { avisoCaixaErp("Abrir caixa") }
            reg(KeyCode.F12) { avisoCaixaErp("Fechar caixa") }
            acc[KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN)] = Runnable {
                if (shown()) Platform.runLater { searchField.requestFocus() }
            }
            acc[KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)] = Runnable {
                if (shown()) Platform.runLater { showNewCustomerDialog() }
            }
            acc[KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN)] = Runnable {
                if (shown()) Platform.runLater { fetchAndLoadOpenQuotation() }
            }
        }
    }

    /** Exibe o resultado da emissão local de NFC-e; em contingência muda para a aba 3. */
    private fun showLocalNfceEmissionResult(
        seq: String,
        via: String,
        outcome: LocalNfceEmissionOutcome.Success,
        definitivePrint: String?,
    ) {
        val msgExtra =
            buildString {
                if (outcome.contingencyPending) {
                    append(
                        "\n\nRetransmita em Saúde do PDV › Contingência NFC-e quando a SEFAZ voltar.",
                    )
                }
                if (!definitivePrint.isNullOrBlank()) {
                    append("\n\nCupom definitivo: ")
                    append(definitivePrint)
                } else if (!outcome.contingencyPending) {
                    append("\n\nCupom definitivo nao impresso (sem chave de acesso).")
                }
            }
        alert(
            Alert.AlertType.INFORMATION,
            "NFC-e OFFLINE #$seq — $via.\nChave: ${outcome.snapshot.chaveAcesso}\n${if (!outcome.snapshot.protocolo.isNullOrBlank()) "Protocolo: ${outcome.snapshot.protocolo}\n" else ""}$msgExtra",
        )
        if (outcome.contingencyPending) {
            PdvOfflineAppContext.selectMainTab?.invoke(PdvOfflineAppContext.TAB_CONTINGENCIA)
        }
    }

    // The access key line is added only for exactly 44 digits; definitivePrint is the printer's
    // result text.
    private fun showServerNfceEmissionResult(
        seq: String,
        emit: EmitNfceForPosResult.Success,
        ch: String,
        definitivePrint: String?,
    ) {
        val msg =
            buildString {
                append(emit.message)
                if (emit.nfceId != null) append("\nNFC-e ID: ").append(emit.nfceId.toInt())
                if (ch.length == 44) append("\nChave: ").append(ch)
                if (!definitivePrint.isNullOrBlank()) {
                    append("\n\nCupom definitivo: ")
                    append(definitivePrint)
                }
            }
        alert(Alert.AlertType.INFORMATION, "NFC-e OFFLINE #$seq\n$msg")
    }

    private fun onCreditInstallmentsSelected(event: ActionEvent) {
        if (syncingCreditDetailUi) return
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        val lab = creditInstallmentsCombo.selectionModel.selectedItem ?: return
        val n = parseInstallmentsComboLabel(lab).coerceIn(1, effectiveMaxCreditInstallments())
        ui.installmentsSpinner.valueFactory.value = n
        onPaymentDraftTouched()
    }

    private fun onCreditAuthCodeChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        if (syncingCreditDetailUi) return
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        ui.creditAuthCode = newValue ?: ""
        onPaymentDraftTouched()
    }

    private fun onCreditBrandSelected(event: ActionEvent) {
        if (syncingCreditDetailUi) return
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        ui.cardBrandWire = creditBrandCombo.selectionModel.selectedItem?.wire?.trim().orEmpty()
        onPaymentDraftTouched()
    }

    private fun onCreditDetailsModalClosed(scroll: ScrollPane, event: javafx.scene.control.DialogEvent) {
        scroll.content = null
        creditDetailHolder.children.setAll(creditDetailCard)
        creditDetailCard.isManaged = false
        creditDetailCard.isVisible = false
    }
    private fun onPaymentChipClicked(
        chip: PaymentChipUiLogic.ChipSpec,
        event: javafx.event.ActionEvent,
    ) {
        applyChipSelection(chip.chipKey)
    }
    private fun onPaymentMethodKeyClicked(
        k: String,
        event: javafx.event.ActionEvent,
    ) {
        applyMethodKey(k)
    }
    private fun onCustomerComboResized(
        applyMin: () -> Unit,
        _observable: Any?,
        _oldValue: Any?,
        _newValue: Any?,
    ) {
        applyMin()
    }
    private fun createFullTextListCell(
        cellTextStyle: String,
        textProvider: (Any?) -> String,
    ): javafx.scene.control.ListCell<*> =
        object : ListCell<Any?>() {
            override fun updateItem(item: Any?, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (empty || item == null) null else textProvider(item)
                style = cellTextStyle
            }
        }
    // Each tick polls on a new thread and applies the answer on the FX thread. "paid" stops
    // polling and confirms the row but keeps the session for its reference. "failed" or "expired"
    // stop polling, clear the session and mark the row FALHOU. Failures and other states wait for
    // the next tick.
    private fun pollGatewayPixStatus(
        client: ErpSyncClient,
        kind: String,
        session: GatewayPixSession,
        row: PaymentRowUi,
        event: javafx.event.ActionEvent,
    ) {
        // Consulta fora da thread de UI; o resultado é aplicado na thread do JavaFX.
        Thread {
            val poll = client.pollPdvPixStatus(kind, session.txid, session.asaasPaymentId)
            Platform.runLater {
                when (poll) {
                    is PdvPixPollResult.Failure -> Unit
                    is PdvPixPollResult.Success -> {
                        when (poll.paymentState) {
                            "paid" -> {
                                cancelGatewayPixForRow(row)
                                row.stateCombo.selectionModel.select(PaymentState.CONFIRMADO)
                                alert(Alert.AlertType.INFORMATION, "Pagamento PIX confirmado.")
                            }
                            "failed", "expired" -> {
                                cancelGatewayPixForRow(row)
                                row.gatewayPixSession = null
                                row.stateCombo.selectionModel.select(PaymentState.FALHOU)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }.start()
    }
    private fun copyGatewayPixCode(res: PdvPixOpenResult.Success, event: javafx.event.ActionEvent) {
        val cc = ClipboardContent()
        cc.putString(res.copiaCola)
        Clipboard.getSystemClipboard().setContent(cc)
    }
    private fun onGatewayPixChargeDialogClosed(row: PaymentRowUi, event: javafx.scene.control.DialogEvent) {
        cancelGatewayPixForRow(row)
    }
    private fun onCashFieldChanged() {
        syncCashPanelToPaymentRow()
        refreshCashTrocoPanel()
        updatePaymentRemainLabel()
    }
    private fun onCashAmountChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        onCashFieldChanged()
    }
    private fun onCashChangeFieldChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        onCashFieldChanged()
    }
    private fun copyPixKey(pixKey: String, event: javafx.event.ActionEvent) {
        val cc = ClipboardContent()
        cc.putString(pixKey)
        Clipboard.getSystemClipboard().setContent(cc)
    }

    private fun updateNewCustomerOkState(okBtn: Node, observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String) {
        okBtn.isDisable = newValue.trim().length < 2
    }

    private fun showCashbackBalance(
        customer: NamedOption,
        msgLabel: Label,
        balanceLabel: Label,
        pendingLabel: Label,
        totalEarnedLabel: Label,
        totalRedeemedLabel: Label,
        lastUpdatedLabel: Label
    ) {
        // Runs on the caller's worker thread: the blocking ERP call happens here, and every label
        // change goes through runLater.
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            Platform.runLater {
                msgLabel.text = "Sem conexão com o ERP. Faça login/sync primeiro."
                balanceLabel.text = "Erro de conexão"
            }
            return
        }

        val result = client.getCashbackBalance(customer.id)
        Platform.runLater {
            when (result) {
                is CashbackBalanceResult.Success -> {
                    balanceLabel.text = "Saldo Disponível: R$ ${formatMoney(result.balance)}"
                    pendingLabel.text = "Saldo Pendente: R$ ${formatMoney(result.pending)}"
                    totalEarnedLabel.text = "Total Ganho: R$ ${formatMoney(result.totalEarned)}"
                    totalRedeemedLabel.text = "Total Resgatado: R$ ${formatMoney(result.totalRedeemed)}"
                    lastUpdatedLabel.text = "Última atualização: ${result.lastUpdated ?: "Nunca"}"
                    msgLabel.text = ""
                }
                is CashbackBalanceResult.Failure -> {
                    balanceLabel.text = "Erro ao consultar saldo"
                    pendingLabel.text = ""
                    totalEarnedLabel.text = ""
                    totalRedeemedLabel.text = ""
                    lastUpdatedLabel.text = ""
                    msgLabel.text = "Erro: ${result.reason}"
                }
            }
        }
    }

    /** Linha de pagamento (JavaFX) para layout tabular. */
    private inner class PaymentRowUi {
        /**
         * Rows are an inner class, so their listeners reach the pane's state directly: the payment
         * rows, cash panel, chips and manual PIX confirmation.
         */
        val methodCombo = ComboBox<PaymentChoice>().apply {
            styleClass.add("pdv-checkout-combo")
        }
        private val formLabel = Label("Forma:").apply {
            minWidth = 44.0
            maxWidth = 52.0
        }
        private val installmentsLabel = Label("Parc.:").apply {
            isVisible = false
            managedProperty().bind(visibleProperty())
            minWidth = 34.0
        }
        /**
         * Range 1..48 until refreshCreditInstallmentCapsAllRows replaces the factory with the
         * configured cap.
         */
        val installmentsSpinner = Spinner<Int>(1, 48, 1).apply {
            isVisible = false
            prefWidth = 64.0
            minWidth = 56.0
            managedProperty().bind(visibleProperty())
        }
        /**
         * Edited through the shared credit card panel, not inside the row; both values are stored
         * in the draft.
         */
        var creditAuthCode: String = ""
        var cardBrandWire: String = ""
        private val currencyLabel = Label("R$").apply { minWidth = 18.0 }
        val amountField = TextField().apply {
            promptText = "Valor"
            prefWidth = 88.0
            minWidth = 72.0
            maxWidth = 112.0
        }
        private val stateLabel = Label("Status:").apply {
            minWidth = 42.0
            maxWidth = 52.0
        }
        val stateCombo = ComboBox<PaymentState>().apply {
            styleClass.add("pdv-checkout-combo")
            items.setAll(PaymentState.entries)
            selectionModel.select(PaymentState.CONFIRMADO)
            prefWidth = 112.0
            minWidth = 96.0
            maxWidth = 132.0
        }
        // Set while the state combo is changed programmatically, so the listener keeps the manual PIX confirmation.
        private var syncingStateDefault = false
        /**
         * Current gateway PIX charge; its references become the sale's transaction id and PIX
         * txid.
         */
        @Volatile
        var gatewayPixSession: GatewayPixSession? = null
        var gatewayPixPollTimeline: Timeline? = null
        /**
         * Amount and method changes restart it, so a gateway charge is requested 700 ms after the
         * last edit.
         */
        private val gatewayPixDebounce = PauseTransition(Duration.millis(700.0))
        val splitPaymentBtn = Button("Split").apply {
            style = "-fx-font-size: 11px; -fx-padding: 6 8 6 8;"
            tooltip = Tooltip("Adiciona outra forma de pagamento (ate 3).")
            minWidth = 72.0
            prefWidth = 78.0
        }
        val pixQrBtn = Button("QR PIX").apply {
            style = "-fx-font-size: 11px; -fx-padding: 6 8 6 8;"
            tooltip = Tooltip("Mostra QR da chave PIX manual (cliente escolhe valor no app).")
            isVisible = false
            isManaged = false
        }
        val removeBtn = Button("Remover").apply {
            minWidth = 72.0
            prefWidth = 76.0
        }
        val row = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(
                formLabel,
                methodCombo,
                installmentsLabel,
                installmentsSpinner,
                currencyLabel,
                amountField,
                stateLabel,
                stateCombo,
                pixQrBtn,
                splitPaymentBtn,
                removeBtn,
            )
            HBox.setHgrow(methodCombo, Priority.ALWAYS)
            methodCombo.minWidth = 116.0
            methodCombo.prefWidth = Region.USE_COMPUTED_SIZE
            methodCombo.maxWidth = Double.MAX_VALUE
        }

        init {
            configureComboToShowFullText(methodCombo, { it?.label.orEmpty() })
            configureComboToShowFullText(stateCombo, { it?.let { s -> paymentStateDisplayLabel(s) }.orEmpty() })
            gatewayPixDebounce.setOnFinished { requestGatewayPixIfNeeded(this@PaymentRowUi) }
            amountField.textProperty().addListener { _, _, _ ->
                if (paymentRows.size == 1 && PaymentCashTrocoLogic.isCashMethodKey(methodCombo.selectionModel.selectedItem?.key)) {
                    // Only a single cash row sends its amount back to the cash panel.
                    cashAmountField.text = amountField.text
                }
                updatePaymentRemainLabel()
                gatewayPixDebounce.playFromStart()
                onPaymentDraftTouched()
            }
            methodCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
                syncInstallmentsVisibility()
                syncPaymentStateDefaults()
                syncSelectedMethodLabel()
                updatePaymentRemainLabel()
                refreshCashTrocoPanel()
                syncPixQrVisibility()
                gatewayPixDebounce.playFromStart()
                // Only the first row drives the chips.
                if (paymentRows.firstOrNull() === this) {
                    syncChipsFromFirstPaymentRow()
                }
                refreshCreditDetailsPanel()
                onPaymentDraftTouched()
            }
            stateCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
                if (!syncingStateDefault) {
                    // A state chosen by the operator invalidates the manual PIX confirmation;
                    // defaults set by syncPaymentStateDefaults do not.
                    pixManualConfirmedTotal = null
                    refreshPixManualConfirmLabel()
                }
                updatePaymentRemainLabel()
                onPaymentDraftTouched()
            }
            installmentsSpinner.valueProperty().addListener { _, _, nv ->
                updatePaymentRemainLabel()
                // A null spinner value counts as 1.
                onCreditInstallmentSpinnerChanged(this, (nv ?: 1))
                onPaymentDraftTouched()
            }
            splitPaymentBtn.setOnAction { addPaymentRow() }
            pixQrBtn.setOnAction {
                val snap = PdvConfigSnapshot.fromJsonOrNull(
                    PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot")
                )
                val key = snap?.pixManualKey?.trim().orEmpty()
                if (key.isBlank()) {
                    alert(Alert.AlertType.WARNING, "Chave PIX manual nao configurada no ERP (PIX > Chaves).")
                } else {
                    showPixManualQrDialog(key)
                }
            }
            removeBtn.setOnAction { removePaymentRow(this) }
            syncInstallmentsVisibility()
            syncPaymentStateDefaults()
            syncSelectedMethodLabel()
            syncPixQrVisibility()
        }

        fun syncSelectedMethodLabel() {
            val label = methodCombo.selectionModel.selectedItem?.label.orEmpty()
            methodCombo.tooltip = if (label.isBlank()) null else Tooltip(label)
        }

        fun syncInstallmentsVisibility() {
            val key = methodCombo.selectionModel.selectedItem?.key
            val credit = PaymentChipUiLogic.isCreditLikeMethodKey(key)
            val firstCredit = paymentRows.firstOrNull {
                PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key)
            }
            // The first credit row hides its own spinner because the shared Cartão panel edits it;
            // later credit rows show their own.
            val hideRowInstallmentUi =
                credit && firstCredit != null && this === firstCredit
            installmentsLabel.isVisible = credit && !hideRowInstallmentUi
            installmentsSpinner.isVisible = credit && !hideRowInstallmentUi
        }

        fun syncPixQrVisibility() {
            val show = isPixLikeMethodKey(methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty())
            pixQrBtn.isVisible = show
            pixQrBtn.isManaged = show
            refreshStandalonePixQrBar()
        }

        fun syncPaymentStateDefaults() {
            val key = methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            // PIX-like methods default to PENDENTE and all others to CONFIRMADO, so a PIX row
            // blocks finalizeSale until polling or the operator confirms it.
            val next = if (isPixLikeMethodKey(key)) PaymentState.PENDENTE else PaymentState.CONFIRMADO
            if (stateCombo.selectionModel.selectedItem != next) {
                syncingStateDefault = true
                stateCombo.selectionModel.select(next)
                syncingStateDefault = false
            }
        }
    }

    companion object {
        private const val META_CASH_OPEN = "cash.open"
        private const val META_CASH_OPENED_AT = "cash.opened_at"
        private const val META_CASH_INITIAL = "cash.initial"
        private const val META_CASH_SUPPLIES = "cash.supplies"
        private const val META_CASH_WITHDRAWS = "cash.withdraws"
        private const val META_CASH_SALES = "cash.sales"
        private const val META_CASH_PIX = "cash.pix_sales"
        private const val META_CASH_CREDIT = "cash.credit_sales"
        private const val META_CASH_DEBIT = "cash.debit_sales"
        private const val META_CASH_GROSS = "cash.gross_sales"
        private const val META_CASH_DISCOUNTS = "cash.discounts"
        private const val META_CASH_REFUNDS = "cash.refunds"
        private const val META_CASH_CANCELLATIONS = "cash.cancellations"
        private const val META_CASH_LAST_Z_AT = "cash.last_reducao_z_at"
        /**
         * Only this key, ignoring case, counts as manual PIX in finalizeSale.
         */
        private const val PIX_MANUAL_METHOD_KEY = "pix"

        /** Catálogo pesquisado só no SQLite local: a busca acompanha a digitação. */
        private const val PDV_CATALOG_SQLITE_ONLY = true
    }
}
