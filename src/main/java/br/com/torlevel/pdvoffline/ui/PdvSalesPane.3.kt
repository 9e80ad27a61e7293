package br.com.torlevel.pdvoffline.ui

import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import kotlinx.serialization.json.Json

class PdvSalesPane : BorderPane() {
    /**
     * Loaded once, on first use, and scaled to 88×88 with its ratio kept. A missing resource or
     * any loading error results in null, so callers must handle having no image.
     */
    private val fallbackProductImage: Image? by lazy {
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

    /**
     * A 120 ms quiet period after the last keystroke. It is short enough that a fast scanner burst
     * produces a single search.
     */
    private val searchAutoDebounce = PauseTransition(Duration.millis(120.0))
    private var lastScannerProductId: String = ""

    /**
     * Every 2.5 s this re-checks focus for the barcode scanner. It runs indefinitely and is
     * started in init.
     */
    private val scannerFocusTimeline = Timeline(
        KeyFrame(
            Duration.seconds(2.5),
            {
                // The field must be visible, managed and attached to a parent before focus is
                // pulled back. Calling requestFocus on a detached or hidden field would have no
                // effect or move focus unexpectedly.
                val fieldPresentForAutoRefocus =
                    searchField.isVisible && searchField.isManaged && searchField.parent != null
                // Focus only returns to the search field when the operator is not typing
                // elsewhere, so a scanner read lands in the search box without stealing keystrokes
                // from the discount, cash or customer fields.
                if (fieldPresentForAutoRefocus && !searchField.isFocused && !isTypingInInputArea()) {
                    searchField.requestFocus()
                }
            },
        ),
    ).apply {
        // Runs until the pane is discarded; nothing shown here stops it.
        cycleCount = Timeline.INDEFINITE
    }

    private val categoryFilterCombo = ComboBox<String>().apply {
        prefWidth = 200.0
    }

    private val operationModeCombo = ComboBox<String>().apply {
        styleClass.add("pdv-checkout-combo")
        // Index 0 is the default, a real sale. Any code that reads the mode by index depends on
        // this order.
        items.setAll("Venda real", "Orçamento (sem fiscal)")
        selectionModel.selectFirst()
        prefWidth = Region.USE_COMPUTED_SIZE
        maxWidth = Double.MAX_VALUE
        minWidth = 100.0
        setOnAction { onOperationModeChanged(it) }
    }

    private val onlyPositiveStockCheck = CheckBox("Apenas com saldo positivo").apply {
        isSelected = false
    }

    /**
     * Its managed state follows visibility, so the hint takes no layout space while hidden.
     */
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

    internal val customerCombo = ComboBox<NamedOption>()

    private val customerSearchDebounce = PauseTransition(Duration.millis(320.0))

    /** Opções de cliente vindas do ERP. */
    internal var allCustomerOptions: List<NamedOption> = emptyList()

    private val cashbackBtn = Button("Cashback").apply {
        styleClass.addAll("pdv-secondary-button", "pdv-checkout-text-button")
        minWidth = 96.0
        style = "-fx-font-size: 11px;"
        tooltip = Tooltip("Consulta saldo de cashback do cliente selecionado no ERP.")
        setOnAction { onCashbackRequested(it) }
        isVisible = false
    }

    private val warehouseCombo = ComboBox<NamedOption>().apply {
        styleClass.add("pdv-checkout-combo")
    }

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

    private val creditInstallmentsCombo = ComboBox<String>().apply {
        isEditable = false
        maxWidth = Double.MAX_VALUE
    }

    private val creditNsuField = TextField().apply {
        promptText = "Código NSU ou nº de autorização..."
        maxWidth = Double.MAX_VALUE
    }

    private val creditBrandCombo = ComboBox<PdvCardBrandOption>().apply {
        isEditable = false
        maxWidth = Double.MAX_VALUE
        items.setAll(pdvDefaultCardBrandOptions)
    }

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
                    isHgrow = Priority.NEVER
                    minWidth = 96.0
                },
                ColumnConstraints().apply {
                    percentWidth = 66.0
                    isHgrow = Priority.ALWAYS
                    minWidth = 120.0
                },
            )
        }
        // This counter sets the grid row for each label and field pair: installments on row 0, NSU
        // on row 1, and card brand on row 2.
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
        setOnAction { onStandalonePixQrRequested(it) }
    }

    /** Linha auxiliar (sob os chips de pagamento) com o botão PIX manual. */
    private val standalonePixQrRow = HBox(8.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        children.add(standalonePixQrBtn)
        isVisible = false
        isManaged = false
    }

    private val cashAmountField = TextField().apply {
        promptText = "0,00"
        prefWidth = 96.0
        minWidth = 88.0
    }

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
                isHgrow = Priority.ALWAYS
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
        setOnAction { onSyncReauthRequested(it) }
    }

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

    /**
     * Each entry is one payment line in the form. The chip buttons map is kept in step with this
     * list.
     */
    private val paymentRows = mutableListOf<PaymentRowUi>()
    /**
     * Assigned in init before any method that touches it runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var finalizeBtn: Button
    private val draftJson = Json { configureDraftJson(this) }
    private val drawerHint = Label().apply {
        isWrapText = true
        isVisible = false
        style = "-fx-font-size: 11px; -fx-text-fill: #64748b;"
    }

    /**
     * These hints are kept unmanaged, invisible and 0×0 so they still hold text and visibility
     * state for other bindings, such as the PIX help button, without taking any space.
     */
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

    private val drawerPulseBtn = Button("Pulso na gaveta (serial / ESC-POS)").apply {
        isVisible = false
        setOnAction { onDrawerPulseRequested(it) }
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
        // Fixed width of 118 px so the header layout does not shift if the label or font changes.
        maxHeight = 36.0
        setOnAction { onOpenQuotationRequested(it) }
    }

    private val configRefreshTimeline: Timeline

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
        // The catalog hint shows only while the topbar is wider than 1100 px. Because its managed
        // state is bound to visibility, it also gives up its space when hidden.
        modeHintLabel.visibleProperty().bind(topBar.widthProperty().greaterThan(1100.0))
        val syncBanner = VBox(4.0).apply {
            padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: #ffffff; -fx-border-color: #e2e8f0; -fx-border-width: 0 0 1 0;"
            children.addAll(syncTopProgress, syncTopLabel, syncTopReauthBtn)
        }
        // The banner is registered with the notifier before it is placed in the top area, so
        // update notices reach it.
        val updateBanner = PdvUpdateBanner().also { PdvUpdateNotifier.attachBanner(it) }
        top = VBox(topBar, updateBanner, syncBanner)

        // The stock filter, the category combo, the debounce timer, the Buscar button and Enter in
        // the field all go through searchSql, so every one of them searches the same way.
        onlyPositiveStockCheck.selectedProperty()
            .addListener { _, _, _ -> searchSql { runSearch() } }

        categoryFilterCombo.setOnAction { searchSql { runSearch() } }
        searchAutoDebounce.setOnFinished { searchSql { runSearch() } }
        // The search-as-you-type path is active only when the catalog is SQLite-only. Each
        // keystroke restarts the 120 ms pause, so the search runs once, 120 ms after the last
        // change, and not once per character.
        searchField.textProperty().addListener { _, _, _ ->
            if (!PDV_CATALOG_SQLITE_ONLY) return@addListener
            searchAutoDebounce.stop()
            searchAutoDebounce.playFromStart()
        }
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
                    setOnAction { clearCartWithConfirm() }
                }
                val grow = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
                children.addAll(clearBtn, grow, catalogFilteredCountLabel)
            }
            children.addAll(head, catalogRepresentadaHint, searchRow, filterRow, headRow, catalogScroll)
        }

        searchField.setOnAction { searchSql { runSearch() } }

        setupCartTableColumns()

        // Botão principal "PAGAR".
        finalizeBtn = Button("PAGAR (F7)").apply {
            styleClass.add("pdv-pay-button")
            style = "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 10 18 10 18; " +
                "-fx-background-color: #2563eb;"
            setOnAction { onPayRequested(it) }
        }
        // This must run after finalizeBtn is assigned, because the button is lateinit and reading
        // it earlier throws.
        refreshFinalizeButtonState()

        // Botão secundário "Esvaziar carrinho".
        val emptyCartBtn = Button("Esvaziar carrinho").apply {
            style = "-fx-background-color: #db2777;"
            setOnAction { emptyCartWithConfirm() }
        }

        val customerContextMenu = ContextMenu(
            MenuItem("Buscar no ERP").apply { setOnAction { onErpSearchRequested(it) } },
            MenuItem("Limpar (balcão)").apply { setOnAction { onCounterClearRequested(it) } },
            MenuItem("Novo cliente  (Ctrl+Shift+N)").apply { setOnAction { onNewCustomerRequested(it) } },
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
        // The customer column is 75% and the warehouse column 25%. Each has a minimum width that
        // takes priority on narrow panes.
        val clienteDepositoRow = GridPane().apply {
            hgap = 8.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 75.0; isHgrow = Priority.ALWAYS; minWidth = 140.0 },
                ColumnConstraints().apply { percentWidth = 25.0; isHgrow = Priority.ALWAYS; minWidth = 96.0 },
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
        // The three columns add up to 100% (33.34 + 33.33 + 33.33), so no leftover space appears.
        val representanteRepresentadaOperacaoRow = GridPane().apply {
            hgap = 8.0
            maxWidth = Double.MAX_VALUE
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 33.34; isHgrow = Priority.ALWAYS; minWidth = 72.0 },
                ColumnConstraints().apply { percentWidth = 33.33; isHgrow = Priority.ALWAYS; minWidth = 72.0 },
                ColumnConstraints().apply { percentWidth = 33.33; isHgrow = Priority.ALWAYS; minWidth = 72.0 },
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
                ColumnConstraints().apply { percentWidth = 50.0; isHgrow = Priority.ALWAYS },
                ColumnConstraints().apply { percentWidth = 50.0; isHgrow = Priority.ALWAYS },
            )
            add(descontoLabeled, 0, 0)
            add(descontoPedidoLabeled, 1, 0)
        }

        val checkoutHeaderRow = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.add(Label("CHECKOUT").apply { styleClass.add("pdv-checkout-header-title") })
            children.add(Region().apply { HBox.setHgrow(this, Priority.ALWAYS) })
            // The cashback button is restyled here from its text-button classes to the card-button
            // look. The contains check keeps the class from being added twice, and clearing the
            // inline style removes the 11px font set at construction.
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

        paymentDividirBtn.setOnAction { onDividirPayment(it) }

        // These steps build the payment chips and wire the cash and credit panels before the
        // status rows below are added. The refresh calls then bring the credit caps and the
        // details panel in line with the initial payment rows.
        rebuildPaymentChipsRow()
        wireCashTrocoFields()
        wireCreditDetailCardListeners()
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

        // The PIX help button is shown and laid out only while one of the two PIX hints in the
        // offscreen bucket is visible. Those hints never render themselves, so this button is what
        // the operator sees.
        pixHelpDialogBtn.managedProperty().bind(
            pixCheckoutHint.visibleProperty().or(pixManualConfirmLabel.visibleProperty()),
        )
        pixHelpDialogBtn.visibleProperty().bind(pixHelpDialogBtn.managedProperty())
        pixHelpDialogBtn.setOnAction { onPixHelpRequested(it) }
        creditDetailsDialogBtn.setOnAction { onCreditDetailsRequested(it) }
        drawerInfoBtn.setOnAction { onDrawerInfoRequested(it) }

        // Deferred to runLater because the minimum width depends on the checkout pane being in the
        // scene and laid out, which has not happened yet inside init.
        Platform.runLater { wireCheckoutCustomerComboMinWidth(checkoutPane) }

        configureCustomerTypeahead()

        // ---- Combos de representada / depósito (checkout) ----
        configureComboToShowFullText(representadaSaleCombo, ::fullTextOfRepresentada, "Selecione...")
        configureComboToShowFullText(representanteSaleCombo, ::fullTextOfRepresentante, "Selecione...")

        // Both combos react to selection changes through the selection model, so programmatic
        // selections also trigger the handlers. The representada combo additionally has an
        // onAction handler for user-driven picks.
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            onRepresentadaSelectionChanged()
        }
        warehouseCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            onWarehouseSelectionChanged()
        }
        representadaSaleCombo.setOnAction { onRepresentadaAction(it) }

        // A single change event can hold several sub-changes. Each call to next() triggers a
        // recalculation, so the totals are always up to date after the last one is processed.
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
                    // Until the first layout pass the row width is 0, so a fixed 480 px is used
                    // instead of computing from it. Otherwise 38.5% applies, clamped to 440–820
                    // px: a 1600 px row gives 616 px, a 1000 px row gives 385, which is raised to
                    // 440, and a 2400 px row gives 924, which is capped at 820.
                    val mw = mainRow.width
                    if (mw <= 80.0) 480.0 else (mw * 0.385).coerceIn(440.0, 820.0)
                },
                mainRow.widthProperty(),
            ),
        )
        center = mainRow

        // Fallback: re-renderiza cards quando o viewport de catalogo muda de tamanho
        // (ex: redimensionamento da janela). Mantem o numero de colunas em dia.
        catalogScroll.viewportBoundsProperty().addListener { _, _, _ ->
            if (catalogProductsSnapshot.isNotEmpty()) renderCatalogFilterAndFooter()
        }

        buildStatusBar()
        bottom = statusBar

        // Either discount field changes the footer totals on every edit, with no debounce.
        discountField.textProperty().addListener { _, _, _ -> updateFooterSummary() }
        pedidoDiscountField.textProperty().addListener { _, _, _ -> updateFooterSummary() }

        // Every 4 s, indefinitely, configuration is checked again. The refresh below applies the
        // current values right away instead of waiting for the first tick.
        configRefreshTimeline = Timeline(
            KeyFrame(Duration.seconds(4.0), { onConfigRefreshTick() }),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
        // Order matters here: configuration loads before the first search, and the saved draft is
        // restored last so it overwrites the defaults set above.
        refreshConfigFromStore()
        runSearch()
        updateFinalizeButtonLabel()
        bindConsumidorLabel()
        bindRepresentadaStatus()
        wireSceneAccelerators()
        startStatusClock()
        updateFooterSummary()
        restoreDraftIfAny()
    }

}
