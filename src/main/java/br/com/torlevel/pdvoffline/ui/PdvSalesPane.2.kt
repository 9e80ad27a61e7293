package br.com.torlevel.pdvoffline.ui

import java.math.BigDecimal
import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import kotlinx.serialization.json.Json

class PdvSalesPane : BorderPane() {

    /**
     * A 1x1 blank image created on first use and shared by every product card that has no picture
     * of its own.
     */
    private val fallbackProductImage: Image by lazy { WritableImage(1, 1) }
    /**
     * Together with lastAppliedConfigWasNull this records the last configuration applied, so an
     * identical payload, including an absent one, can be recognised instead of being treated as
     * new.
     */
    private var lastAppliedConfigJson: String? = null
    private var lastAppliedConfigWasNull = false
    private var initialConfigSyncRequested = false
    private var isCheckoutConfigLoading = false

    private val searchField = TextField()

    /**
     * Debounce da pesquisa da grelha: evita rajadas de pedidos a cada tecla.
     */
    private val searchAutoDebounce =
        PauseTransition(Duration.millis(300.0)).apply {
            // Each restart of this transition resets the 300 ms wait, so onSearch fires once after
            // the last keystroke rather than once per key.
            setOnFinished { onSearch() }
        }

    /** Último produto lido pelo scanner e o instante (ms) dessa leitura. */
    private var lastScannerProductId: String = ""
    /**
     * Zero and an empty id mean no scanner read has been recorded yet; the pair is meant to be
     * read together, never one without the other.
     */
    private var lastScannerProductAtMs = 0L

    private val scannerFocusTimeline =
        Timeline(
            KeyFrame(
                Duration.seconds(0.2),
                EventHandler {
                    // Runs every 0.2 s once started; only clears the selection when the field is
                    // empty and no grid search is waiting, so text the operator is typing or a
                    // pending search is never disturbed.
                    if (searchField.text.isBlank() &&
                        !searchAutoDebounce.statusProperty().get().name
                            .equals("RUNNING", ignoreCase = true)
                    ) {
                        searchField.deselect()
                    }
                },
            ),
        )

    private val categoryFilterCombo = ComboBox<String>().apply { prefWidth = 190.0 }

    private val operationModeCombo = ComboBox<String>().apply { styleClass.add("pdv-toolbar-control"); prefWidth = 132.0 }

    private val onlyPositiveStockCheck = CheckBox("Só com estoque").apply { isSelected = true; styleClass.add("pdv-toggle-check") }

    private val catalogRepresentadaHint = Label("").apply {
        styleClass.add("pdv-filter-hint")
        isWrapText = true
        isVisible = false
        isManaged = false
    }

    private val catalogFilteredCountLabel = Label("").apply {
        styleClass.add("pdv-catalog-count")
    }

    private val productGrid =
        FlowPane().apply {
            styleClass.add("pdv-pos-catalog-scroll")
            padding = Insets(0.0)
            hgap = 0.0
            vgap = 0.0
            // A very large wrap length lets the pane fill the available width; the number of
            // columns then follows from the viewport width, not from this value.
            prefWrapLength = 5690.0
            // At compact scales for the preferred column count the inner padding and background
            // insets are removed, so the cards get all of the width.
            if (PdvResponsive.shouldRemoveCatalogInnerPaddingForCompactScale(PdvUserPrefs.catalogGridPreferredColumns())) {
                styleProperty().set("-fx-padding: 0; -fx-background-insets: 0;")
            }
        }
    private val catalogScroll =
        ScrollPane(productGrid).apply {
            // Fitting to width with the horizontal bar turned off makes the catalogue wrap into
            // rows and scroll vertically only.
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            styleClass.add("pdv-pos-catalog-scroll")
            padding = Insets(0.0)
        }

    private val cartLines = FXCollections.observableArrayList<CartLine>()
    private val cartTable = TableView<CartLine>()
    private var cartColIdx: TableColumn<CartLine, *>? = null
    private var cartColCode: TableColumn<CartLine, *>? = null
    private var cartColUn: TableColumn<CartLine, *>? = null
    private val consumidorNameLabel = Label("Consumidor Final").apply { styleClass.add("pdv-rail-label") }
    private val footerItemsLabel = Label("0")
    private val footerDiscountLabel = Label("-R$ 0,00")
    private val footerAdditionLabel = Label("+R$ 0,00")
    private val footerTraceabilityPendingLabel = Label("rastreio: 0").apply {
        styleClass.add("pdv-footer-warning")
        isVisible = false
        isManaged = false
    }
    private val footerGrandTotalLabel = Label("R$ 0,00")
    private val statusTimeLabel = Label("--:--")
    private val statusRepresentadaLabel = Label("Representada: -")
    private val statusErpLabel = Label("ERP: -")
    private val statusUserLabel = Label("")
    private val statusSyncLabel = Label("Sync: 0 pendentes")
    private val statusHealthLabel = Label("API: ok")
    private val saleStateBadge = Label("PRONTO")
    private val statusBar = HBox().apply { styleClass.add("pdv-sales-bottom") }
    private var statusClockTimeline: Timeline? = null
    /**
     * Fires every PdvHubAutoSelectPolicy.POLLING_SECONDS and repeats indefinitely; the handler
     * only asks for a refresh when the screen is idle, so the timer itself never forces a reload
     * mid-sale.
     */
    private val configRefreshTimeline =
        Timeline(
            KeyFrame(
                Duration.seconds(PdvHubAutoSelectPolicy.POLLING_SECONDS),
                javafx.event.EventHandler { requestConfigAutoRefreshIfIdle() },
            ),
        ).apply { cycleCount = Timeline.INDEFINITE }

    private val customerCombo = ComboBox<NamedOption>().apply { prefWidth = 210.0; minWidth = 172.0 }
    init {
        customerCombo.items = FXCollections.observableArrayList()
        customerCombo.converter = object : javafx.util.StringConverter<NamedOption>() {
            override fun toString(option: NamedOption?): String = option?.label.orEmpty()
            // Accepts either the visible label or the raw id, returning the first match in the
            // current items; text that matches neither yields null, which clears the selection.
            override fun fromString(label: String?): NamedOption? =
                label?.let { query -> customerCombo.items.firstOrNull { it.label == query || it.id == query } }
        }
    }
    private val customerSearchDebounce =
        PauseTransition(Duration.millis(350.0)).apply {
            // Searches with the editor text when the combo is editable, otherwise with the label
            // of the current selection; an empty string goes out when neither is present.
            setOnFinished { searchCustomersRemote(customerCombo.editor?.text ?: customerCombo.converter?.toString(customerCombo.selectionModel.selectedItem).orEmpty()) }
        }
    /**
     * Set while the code itself changes the combo, so listeners can ignore changes the operator
     * did not make.
     */
    private var customerComboProgrammaticUpdate = false
    /**
     * Incremented per remote customer search so that a reply belonging to an older request can be
     * told apart from the latest one.
     */
    private var customerRemoteSearchRequestId = 0
    private var allCustomerOptions: List<NamedOption> = emptyList()
    private val cashbackBtn = Button("Cashback")
    private var warehouseComboProgrammaticUpdate = false
    private val warehouseCombo = ComboBox<NamedOption>().apply { prefWidth = 170.0 }
    private val representadaSaleCombo = ComboBox<RepresentadaConfigOption>().apply { prefWidth = 140.0 }
    private val representanteSaleCombo = ComboBox<RepresentanteOption>().apply { prefWidth = 140.0 }
    private val representanteFieldHost = HBox(8.0)
    private val representadaFieldHost = HBox(8.0)
    private val creditDetailHolder = StackPane()
    private val creditDetailCard: VBox
    private val discountField = TextField("0,00").apply { prefWidth = 92.0 }
    private val pedidoDiscountField = TextField("0,00").apply { prefWidth = 92.0 }

    private val paymentChipToggleGroup = ToggleGroup()
    private val paymentChipButtons: MutableMap<String, ToggleButton> = linkedMapOf()
    private var availablePayments: List<PaymentChoice> = emptyList()

    private val paymentRowsContainer = VBox(6.0).apply { styleClass.add("pdv-payment-inline-rows") }
    private var syncingChipSelection = false
    private var syncingCreditDetailUi = false

    private val creditInstallmentsCombo = ComboBox<String>().apply { prefWidth = 104.0 }
    private val creditNsuField = TextField().apply { prefWidth = 112.0; promptText = "NSU" }
    private val creditBrandCombo = ComboBox<PdvCardBrandOption>().apply { prefWidth = 118.0 }

    private val paymentChipsRowHost = HBox(6.0)
    private val paymentMoreBtn = MenuButton("Mais")
    private val paymentDividirBtn = Button("Dividir")
    private val paymentChipsOuterBar: HBox

    private val paymentRemainLabel = Label("Restam: R$ 0,00").apply { styleClass.add("pdv-payment-remain") }
    private val cashTrocoValueLabel = Label("R$ 0,00").apply { styleClass.add("pdv-cash-change-value") }
    private val standalonePixQrBtn = Button("QR PIX").apply { styleClass.add("pdv-pay-qr-compact"); isVisible = false; isManaged = false }
    private val standalonePixQrRow = HBox().apply { styleClass.add("pdv-rail-row") }
    private val cashAmountField = TextField().apply { promptText = "0,00" }
    private val cashReceivedField = TextField().apply { promptText = "0,00" }
    private val cashTrocoPanel = GridPane()
    private val syncTopProgress = ProgressBar().apply { minHeight = 12.0; minWidth = 140.0; progress = ProgressBar.INDETERMINATE_PROGRESS }
    private val syncTopLabel = Label("")

    private val syncTopReauthBtn = Button("Reautenticar sync").apply {
        isVisible = false
        isManaged = false
    }

    private val pixCheckoutHint = Label("")

    private val pixManualConfirmLabel = Label("").apply { styleClass.add("pdv-payment-remain") }

    private val paymentRows = mutableListOf<PaymentRowUi>()
    /**
     * Total the operator confirmed by hand for PIX; null means nothing has been confirmed yet.
     */
    private var pixManualConfirmedTotal: BigDecimal? = null

    /** Id da cotação de origem; null = venda nova. */
    private var currentSourceQuotationId: String? = null

    /** Vendedor da cotação atual. */
    private var currentSellerId: String? = null

    /**
     * Unknown keys are ignored so drafts stored with extra fields still load, and defaults are
     * written so a saved draft holds every field.
     */
    private val draftJson =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    private val drawerHint = Label("Conferência para não atrapalhar a numeração da nota fiscal").apply {
        styleClass.add("pdv-drawer-meta")
        isWrapText = true
    }
    private val checkoutOffscreenBucket = VBox()
    private val pixHelpDialogBtn = Button()
    private val creditDetailsDialogBtn = Button()
    private val drawerInfoBtn = Button()
    private val drawerPulseBtn = Button()
    private val openQuotationBtn =
        Button("📄 Cotação").apply {
            styleClass.add("pdv-payment-chip")
            isVisible = false
            isManaged = false
        }
    /**
     * Assigned while the checkout panel is built; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var finalizeBtn: Button

    companion object {
        /**
         * Keys for the cash-register metadata: opening state and time, opening amount, supplies
         * and withdrawals, totals per payment type, discounts, refunds and cancellations, and the
         * time of the last reducao Z.
         */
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
    }
}
