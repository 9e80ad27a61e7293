/*
 * Runs the desktop point-of-sale window. At launch it either starts sync straight from a long
 * terminal token in the environment or shows a login card, and after a successful login it swaps
 * the stage's scene for a tabbed workspace. The workspace holds the web sales and product panes,
 * history, a health area with a sync dashboard and printer settings, plus fiscal, about and native
 * sales tabs. Two repeating timelines poll SyncUiState, while listeners registered with
 * PdvOfflineAppContext push post-sync and config updates. Logout and window close both call
 * clearMainWorkspaceChrome to undo those timelines, listeners and context hooks. Slow calls run on
 * background threads and hand their results back through Platform.runLater.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.auth.LoginPasswordCipher
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.auth.normalizeErpBaseUrl
import br.com.torlevel.pdvoffline.hardware.ReceiptPaperProfile
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.ProductOfflineService
import java.awt.GraphicsEnvironment
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Application
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.util.Duration
import javax.print.PrintServiceLookup
import org.slf4j.LoggerFactory

class PdvOfflineFxApp : Application() {
    private val log = LoggerFactory.getLogger(PdvOfflineFxApp::class.java)

    /**
     * Written by the manual sync and catalog reimport threads and read on the FX thread by
     * refreshHud. It keeps the dashboard buttons disabled for the whole manual run, even while
     * SyncUiState does not report busy.
     */
    @Volatile
    private var manualSyncThreadRunning: Boolean = false

    /**
     * Formats the wall-clock time shown in lastSyncLabel after a manual sync or reimport.
     */
    private val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Dashboard poller that runs every 500 ms. It is kept in a field so a rebuild or teardown can
     * stop the old one before a second poller starts.
     */
    private var refreshTimeline: Timeline? = null
    /**
     * Poller that runs every second and feeds the web sales pane's sync strip and workspace. It is
     * stopped and nulled on teardown.
     */
    private var webWorkspaceTimeline: Timeline? = null

    /**
     * refreshHud and refreshHealthHeader rewrite these tab titles with counts. They are null
     * outside the workspace, so those title updates do nothing there.
     */
    private var contingenciaTab: Tab? = null
    private var healthTab: Tab? = null
    /**
     * Shared header tags. refreshHealthHeader strips their warn and bad style classes on every
     * call before adding the current one.
     */
    private val healthQueueTag = Label().apply { styleClass.add("pdv-health-tag") }
    private val healthNfceTag = Label().apply { styleClass.add("pdv-health-tag") }

    /**
     * phaseTitleLabel, phaseDetailLabel, progressBar, summaryLabel and errorLabel are overwritten
     * from the SyncUiState snapshot on every refreshHud call.
     */
    private val phaseTitleLabel = Label().apply { style = "-fx-font-size: 15px; -fx-font-weight: bold;" }
    private val phaseDetailLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 12px;"
    }
    private val progressBar = ProgressBar(0.0).apply {
        maxWidth = Double.MAX_VALUE
        prefHeight = 22.0
    }
    private val summaryLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #444;"
    }
    /**
     * Stays hidden until the snapshot carries a non-blank lastError. refreshHud hides it again
     * once the error clears.
     */
    private val errorLabel = Label().apply {
        isWrapText = true
        isVisible = false
        style = "-fx-font-size: 12px; -fx-text-fill: #a40000;"
    }
    /**
     * Filled by refreshStats with counts queried from the local store.
     */
    private val outboxLabel = Label()
    private val catalogLabel = Label()
    private val lastSyncLabel = Label("Ultima sync manual: —")
    /**
     * Assigned only inside buildSyncDashboard. refreshHud guards the two buttons with
     * isInitialized checks because they do not exist before the dashboard is built.
     */
    private lateinit var printerComField: TextField
    private lateinit var printerUsbField: TextField
    private lateinit var printerServiceCombo: ComboBox<String>
    private lateinit var printerPaperProfileCombo: ComboBox<ReceiptPaperProfile>
    private lateinit var dashboardSyncButton: Button
    private lateinit var fullCatalogResyncButton: Button

    private val hintLabel = Label(
        "O que fazer: ciclos automaticos (PDV_SYNC_INTERVAL_MINUTES, padrao 1 min). " +
            "Apos cada venda, a fila e enviada em segundo plano. " +
            "Com a barra em 100% e \"Em dia\", pode minimizar. Fechar encerra o PDV. " +
            "Em \"Sincronizando\", aguarde o fim do lote."
    ).apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #555;"
    }

    /**
     * Kept so the listeners and teardown can reach the current panes. pdvSyncListener reads
     * productServiceWebPane through this nullable field, so once teardown nulls it, later
     * callbacks skip the product pane.
     */
    private var pdvWebPane: PdvWebPane? = null
    private var productServiceWebPane: ProductServiceWebPane? = null
    /**
     * The exact lambda instances are stored so that teardown can pass the same objects to the
     * context's remove calls.
     */
    private var pdvSyncListener: (() -> Unit)? = null
    private var pdvUpdateSyncListener: (() -> Unit)? = null
    private var pdvUpdateConfigListener: (() -> Unit)? = null
    private var workspaceUpdateBanner: PdvUpdateBanner? = null

    override fun start(stage: Stage) {
        // Without a display no JavaFX window can open, so the app prints a message to stderr and
        // exits before touching the stage.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(
                "PDV Offline: ambiente sem interface grafica (headless). " +
                    "Execute em uma sessao Windows com area de trabalho ou defina display.",
            )
            Platform.exit()
            return
        }
        stage.title = "PDV Offline — Acme ERP"
        val envToken = System.getenv("PDV_TERMINAL_TOKEN")?.trim()
        // Login is skipped only when the trimmed token is non-blank and longer than 80 characters.
        // For example, a 40-character token still leads to the login screen.
        val skipLogin = !envToken.isNullOrBlank() && envToken.length > 80
        if (skipLogin) {
            try {
                PdvOfflineAppContext.startOrRestartSync(envToken)
                val (sw, sh) = mainWorkspaceSceneSize()
                val scene = Scene(buildMainWorkspace(stage), sw, sh)
                applyPdvTheme(scene)
                stage.scene = scene
                openStageInSafeFullWindow(stage)
            } catch (e: Exception) {
                stage.scene = buildLoginScene(stage)
                stage.isMaximized = false
                stage.centerOnScreen()
                alert(Alert.AlertType.ERROR, "Nao foi possivel usar PDV_TERMINAL_TOKEN: ${e.message ?: e.javaClass.simpleName}")
            }
        } else {
            stage.scene = buildLoginScene(stage)
            stage.isMaximized = false
            stage.centerOnScreen()
        }
        // Both paths set the icon before the first show.
        applyWindowIcon(stage)
        stage.show()
    }

    /**
     * Replaces the whole icon list with the branded image. It returns without changes when the
     * image cannot be loaded.
     */
    private fun applyWindowIcon(stage: Stage) {
        val img = TorleVelBranding.loadAppIconImage() ?: return
        stage.icons.clear()
        stage.icons.add(img)
    }

    /**
     * Adds the theme stylesheet once per scene; the membership check prevents duplicates when
     * called again. If the resource is missing, the scene keeps the default look.
     */
    private fun applyPdvTheme(scene: Scene) {
        val css = javaClass.getResource("/br/com/torlevel/pdvoffline/pdv-theme.css") ?: return
        val url = css.toExternalForm()
        if (url !in scene.stylesheets) {
            scene.stylesheets.add(url)
        }
    }

    private fun buildLogin(stage: Stage): Parent {
        val logo = TorleVelBranding.createOfficialLogoImageView(220.0, 52.0)
        val logoWrap = HBox(logo).apply {
            alignment = Pos.CENTER
            padding = Insets(0.0, 0.0, 4.0, 0.0)
        }
        val title = Label("Entrar no PDV Offline").apply { styleClass.add("pdv-login-title") }
        val sub = Label("PDV Offline — Terminal de Vendas").apply { styleClass.add("pdv-login-subtitle") }
        // The base URL is normalized from ERP_SYNC_BASE_URL, or from the built-in default when the
        // variable is unset, and shown as read-only text above the credentials.
        val erpUrl = normalizeErpBaseUrl(
            System.getenv("ERP_SYNC_BASE_URL") ?: "https://erp.vendor.example",
        )
        val erpHint = Label(erpUrl).apply {
            isWrapText = true
            maxWidth = 380.0
            styleClass.add("pdv-login-erp-box")
        }
        val labEmail = Label("E-MAIL").apply { styleClass.add("pdv-login-field-label") }
        val fEmail = TextField().apply {
            promptText = "seu@email.com"
            maxWidth = 380.0
            prefWidth = 360.0
        }
        // Prefills the last e-mail that logged in successfully, or leaves the field empty when
        // none is stored.
        fEmail.text = PdvOfflineAppContext.localStore.getSyncMeta(META_LAST_EMAIL) ?: ""
        fEmail.styleClass.add("pdv-login-credential-field")
        val labPass = Label("SENHA").apply { styleClass.add("pdv-login-field-label") }
        val fPass = PasswordField().apply {
            promptText = "••••••••"
            maxWidth = 380.0
            prefWidth = 360.0
        }
        fPass.styleClass.add("pdv-login-credential-field")
        val rememberPw = CheckBox("Lembrar senha neste computador").apply {
            styleClass.add("pdv-login-remember")
            // The checkbox starts selected only when the stored flag is exactly "1".
            isSelected = PdvOfflineAppContext.localStore.getSyncMeta(META_REMEMBER_PASSWORD) == "1"
        }
        // The field is emptied first, so it holds a password only when the remembered cipher
        // decrypts to a non-empty value below.
        fPass.clear()
        val dataRoot = PdvOfflineAppContext.localStore.dataDirectory
        if (rememberPw.isSelected) {
            val enc = PdvOfflineAppContext.localStore.getSyncMeta(META_LOGIN_PASSWORD_CIPHER_V1).orEmpty()
            // Decryption is keyed on the data directory. A null or empty result leaves the
            // password field blank.
            val dec = LoginPasswordCipher.decrypt(enc, dataRoot)
            if (!dec.isNullOrEmpty()) {
                fPass.text = dec
            }
        }
        val msg = Label().apply {
            isWrapText = true
            maxWidth = 380.0
            styleClass.add("pdv-login-message")
        }
        val btn = Button("Entrar").apply {
            isDefaultButton = true
            prefWidth = 200.0
            maxWidth = 200.0
        }
        btn.setOnAction {
            // The button is disabled during the request so a second click cannot start a parallel
            // login. The password field is cleared as soon as its value is read.
            btn.isDisable = true
            msg.text = "Autenticando..."
            val email = fEmail.text.trim()
            val password = fPass.text
            fPass.clear()
            // The base URL is read again at click time rather than reusing the value shown in the
            // hint.
            val base = normalizeErpBaseUrl(System.getenv("ERP_SYNC_BASE_URL") ?: "https://erp.vendor.example")
            // The network login runs off the FX thread. Every UI change and store write that
            // follows runs back on the FX thread through runLater.
            Thread {
                val client = AuthApiClient()
                val result = client.login(base, email, password)
                Platform.runLater {
                    when (result) {
                        is LoginResult.Success -> {
                            // The tenant id prefers companyId and falls back to userId. With
                            // companyId 0 and userId 15 it is 15; when both are 0 or negative,
                            // login is refused with a message.
                            val tid = if (result.companyId > 0) result.companyId else result.userId
                            if (tid <= 0L) {
                                msg.text =
                                    "O ERP não identificou a empresa deste login. Atualize o servidor e tente de novo."
                                btn.isDisable = false
                                return@runLater
                            }
                            (PdvOfflineAppContext.bootstrapStore ?: PdvOfflineAppContext.localStore).apply {
                                setSyncMeta(META_LAST_EMAIL, email)
                                // With remember selected, the flag becomes "1" and the encrypted
                                // password is stored. Otherwise the flag becomes "0" and the
                                // stored cipher is blanked.
                                if (rememberPw.isSelected) {
                                    setSyncMeta(META_REMEMBER_PASSWORD, "1")
                                    setSyncMeta(
                                        META_LOGIN_PASSWORD_CIPHER_V1,
                                        LoginPasswordCipher.encrypt(password, dataDirectory),
                                    )
                                } else {
                                    setSyncMeta(META_REMEMBER_PASSWORD, "0")
                                    setSyncMeta(META_LOGIN_PASSWORD_CIPHER_V1, "")
                                }
                                // This key is blanked on every successful login, whatever the
                                // checkbox says.
                                setSyncMeta("login_stored_password_b64", "")
                            }
                            // bindTenant receives the raw companyId and userId, not the derived
                            // tenant id. The tenant is bound and the base URL set before sync
                            // starts.
                            PdvOfflineAppContext.bindTenant(result.companyId, result.userId, email)
                            PdvOfflineAppContext.erpBaseUrl = base
                            try {
                                // If sync fails to start, the user stays on the login card with
                                // the error text. The button is then re-enabled so the user can
                                // retry.
                                PdvOfflineAppContext.startOrRestartSync(result.token)
                                val (sw, sh) = mainWorkspaceSceneSize()
                                val scene = Scene(buildMainWorkspace(stage), sw, sh)
                                applyPdvTheme(scene)
                                stage.scene = scene
                                openStageInSafeFullWindow(stage)
                            } catch (e: Exception) {
                                msg.text = "Erro ao iniciar sync: ${e.message}"
                            }
                        }

                        is LoginResult.Failure -> msg.text = result.message
                    }
                    // Runs after both outcomes. The early return for a missing tenant re-enables
                    // the button itself.
                    btn.isDisable = false
                }
            }.start()
        }
        // A fixed-width card holds the logo, titles, ERP hint, credentials, remember option,
        // button and message in that vertical order.
        val card = VBox(0.0).apply {
            alignment = Pos.TOP_CENTER
            maxWidth = 420.0
            prefWidth = 400.0
            padding = Insets(40.0, 36.0, 44.0, 36.0)
            spacing = 0.0
            styleClass.add("pdv-login-card")
            children.addAll(
                logoWrap,
                VBox(4.0).apply {
                    alignment = Pos.CENTER
                    padding = Insets(8.0, 0.0, 4.0, 0.0)
                    children.addAll(title, sub)
                },
                VBox(6.0).apply {
                    padding = Insets(14.0, 0.0, 0.0, 0.0)
                    children.add(erpHint)
                },
                labEmail,
                fEmail,
                labPass,
                fPass,
                VBox(0.0).apply {
                    padding = Insets(8.0, 0.0, 20.0, 0.0)
                    children.add(rememberPw)
                },
                btn,
                msg,
            )
        }
        val root = StackPane(card).apply {
            alignment = Pos.CENTER
            padding = Insets(24.0)
            styleClass.add("pdv-login-root")
        }
        return ScrollPane(root).apply {
            isFitToWidth = false
            isFitToHeight = false
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("pdv-login-scroll")
            // Keeps the root at least as large as the viewport, so the card stays centered on
            // large windows. On small windows it scrolls vertically.
            viewportBoundsProperty().addListener { _, _, b ->
                root.minWidth = b.width
                root.minHeight = b.height
            }
        }
    }

    /** Tamanho inicial da cena: área útil do monitor, com mínimo de 1000x640. */
    private fun mainWorkspaceSceneSize(): Pair<Double, Double> {
        val vis = Screen.getPrimary().visualBounds
        // For visual bounds of 1366x728 the scene is 1366x728. For 800x600 it becomes 1000x640,
        // which is larger than the usable area.
        return vis.width.coerceAtLeast(1000.0) to vis.height.coerceAtLeast(640.0)
    }

    /**
     * Sizes the login scene at 520x620, capped by the primary screen's usable area. On a 1024x576
     * usable area it becomes 520x576.
     */
    private fun buildLoginScene(stage: Stage): Scene {
        val vis = Screen.getPrimary().visualBounds
        val w = 520.0.coerceAtMost(vis.width)
        val h = 620.0.coerceAtMost(vis.height)
        return Scene(buildLogin(stage), w, h).also { applyPdvTheme(it) }
    }

    private fun buildMainWorkspace(stage: Stage): BorderPane {
        // The close handler is installed on every workspace build, replacing any previous one.
        wireStageShutdown(stage)

        val tabs = TabPane().apply {
            tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE
        }
        val contingenciaPane = ContingenciaPane()
        contingenciaTab = Tab("Contingência NFC-e", contingenciaPane)
        val fiscalPane = FiscalCertificatePane(PdvOfflineAppContext.fiscalCertificateService)
        val bridge = PdvWebBridge(
            PdvOfflineAppContext.localStore,
            PdvOfflineAppContext.posService,
        )
        val webPane = PdvWebPane(bridge)
        pdvWebPane = webPane
        val productBridge = ProductServiceBridge(
            PdvOfflineAppContext.localStore,
            ProductOfflineService(PdvOfflineAppContext.localStore),
        )
        val productPane = ProductServiceWebPane(productBridge)
        productServiceWebPane = productPane
        // After each sync cycle this pushes the pending count and progress to the web sales strip,
        // preferring the last cycle summary over the phase title. It then refreshes and notifies
        // both web panes.
        pdvSyncListener = {
            val snap = SyncUiState.snapshot()
            val detail = snap.lastCycleSummary.ifBlank { snap.phaseTitle }
            webPane.updateSyncStrip(
                snap.pendingEventsCount,
                detail,
                snap.progress,
                snap.progressIndeterminate,
            )
            webPane.refreshWorkspaceFromBridge()
            webPane.notifySyncComplete()
            productServiceWebPane?.notifySyncComplete()
            productServiceWebPane?.refreshFromBridge()
        }
        pdvSyncListener?.let { PdvOfflineAppContext.addPostSyncListener(it) }
        // A config change notifies the sales pane and triggers a non-forced update check. A second
        // post-sync listener also runs a non-forced update check after every sync.
        pdvUpdateConfigListener = {
            webPane.notifyConfigUpdated()
            PdvUpdateNotifier.checkAsync(force = false)
        }
        pdvUpdateConfigListener?.let { PdvOfflineAppContext.addConfigUpdatedListener(it) }
        pdvUpdateSyncListener = { PdvUpdateNotifier.checkAsync(force = false) }
        pdvUpdateSyncListener?.let { PdvOfflineAppContext.addPostSyncListener(it) }

        // Any earlier timeline is stopped before replacement, so logging in again does not leave
        // two pollers feeding the same pane.
        webWorkspaceTimeline?.stop()
        webWorkspaceTimeline = Timeline(
            KeyFrame(
                Duration.millis(1000.0),
                {
                    val snap = SyncUiState.snapshot()
                    // The strip is updated only while a sync is busy, using phaseDetail with
                    // phaseTitle as fallback. Between syncs, the strip content comes from the
                    // post-sync listener.
                    if (snap.busy) {
                        val detail = snap.phaseDetail.ifBlank { snap.phaseTitle }
                        webPane.updateSyncStrip(
                            snap.pendingEventsCount,
                            detail,
                            snap.progress,
                            snap.progressIndeterminate,
                        )
                    }
                    webPane.refreshWorkspaceFromBridge()
                },
            ),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
        val sobreScroll = ScrollPane(SobrePane()).apply {
            isFitToWidth = true
            style = "-fx-background-color:#f8fafc;-fx-background:#f8fafc;"
        }
        val salesHistoryPane = SalesHistoryPane()
        val historyTab = Tab("Histórico", salesHistoryPane)

        // Building the dashboard also starts the 500 ms refreshTimeline and applies the stored
        // printer configuration.
        val syncDashboardTab = Tab("Sincronização", buildSyncDashboard(stage))

        // contingenciaTab was assigned a few lines above, so the non-null assertion holds here.
        val healthSubTabs = TabPane(syncDashboardTab, contingenciaTab!!).apply {
            tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
            styleClass.add("pdv-subtabs")
        }

        val healthHeaderTitle = Label("Saúde do PDV").apply {
            styleClass.add("pdv-health-title")
        }
        val healthHeader = HBox(
            10.0,
            healthHeaderTitle,
            Region().apply { HBox.setHgrow(this, Priority.ALWAYS) },
            healthQueueTag,
            healthNfceTag,
        ).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("pdv-health-header")
        }
        val healthRoot = BorderPane().apply {
            top = healthHeader
            center = healthSubTabs
        }
        healthTab = Tab("Saúde do PDV", healthRoot)

        // selectMainTab selects tabs by their position in this list, so reordering these entries
        // changes which tab a given index opens.
        tabs.tabs.addAll(
            Tab("Vendas (PDV)", webPane),
            Tab("Produtos e Serviços", productPane),
            historyTab,
            healthTab!!,
            Tab("Fiscal", fiscalPane),
            Tab("Sobre", sobreScroll),
            Tab(
                "Vendas (nativo)",
                PdvSalesPane(
                    token = LocalPayloadCipher.unwrapJwtOrPlain(
                        PdvOfflineAppContext.localStore.getSyncMeta(PdvOfflineAppContext.META_JWT_TOKEN),
                        PdvOfflineAppContext.localStore.dataDirectory,
                    ).orEmpty(),
                    onTokenInvalid = { stopWorkspaceAndReturnToLogin(stage) },
                ),
            ),
        )

        // History is reloaded from the store each time its tab becomes selected, not only once at
        // build time.
        tabs.selectionModel.selectedItemProperty().addListener { _, _, selected ->
            if (selected === historyTab) {
                salesHistoryPane.reloadFromStore()
            }
        }

        // The index is range-checked before selection. When it equals TAB_CONTINGENCIA, the
        // contingency sub-tab inside the health area is also selected.
        PdvOfflineAppContext.selectMainTab = { index ->
            if (index in tabs.tabs.indices) {
                tabs.selectionModel.select(index)
            }
            if (index == PdvOfflineAppContext.TAB_CONTINGENCIA) {
                contingenciaTab?.let { healthSubTabs.selectionModel.select(it) }
            }
        }
        PdvOfflineAppContext.requestReauth = {
            stopWorkspaceAndReturnToLogin(stage)
        }

        // Shows "—" when no e-mail is stored or the stored one is blank.
        val sessionEmail = PdvOfflineAppContext.localStore.getSyncMeta(META_LAST_EMAIL)?.ifBlank { "—" } ?: "—"
        val sessionLabel = Label("Conta: $sessionEmail").apply { style = "-fx-font-size: 12px;" }
        val logoutBtn = Button("Sair / trocar usuário").apply {
            setOnAction {
                val confirm = Alert(Alert.AlertType.CONFIRMATION).apply {
                    title = "PDV Offline"
                    headerText = "Encerrar sessão?"
                    contentText =
                        "A sincronização com o ERP será interrompida até voltar a entrar. " +
                            "Pode trocar de utilizador na tela seguinte. O certificado e o CSC da loja permanecem neste computador."
                }
                // Only an explicit OK ends the session; closing or cancelling the dialog keeps the
                // workspace.
                val r = confirm.showAndWait()
                if (r.isPresent && r.get() == ButtonType.OK) {
                    stopWorkspaceAndReturnToLogin(stage)
                }
            }
        }
        val topBar = HBox(
            12.0,
            sessionLabel,
            Region().apply { HBox.setHgrow(this, Priority.ALWAYS) },
            logoutBtn,
        ).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(5.0, 14.0, 5.0, 14.0)
            styleClass.add("pdv-workspace-topbar")
        }
        // The banner and web pane are attached to PdvUpdateNotifier here. clearMainWorkspaceChrome
        // detaches both and calls stopUi.
        val updateBanner = PdvUpdateBanner()
        workspaceUpdateBanner = updateBanner
        PdvUpdateNotifier.attachBanner(updateBanner)
        PdvUpdateNotifier.attachWebPane(webPane)
        PdvUpdateNotifier.startWatching()
        return BorderPane().apply {
            top = VBox(topBar, updateBanner)
            center = tabs
        }
    }

    /**
     * Reverses what buildMainWorkspace installed: it stops both timelines, unregisters the three
     * listeners, detaches notifier UI and clears the context hooks. Calling it twice does no harm
     * because each step checks or resets its field.
     */
    private fun clearMainWorkspaceChrome() {
        refreshTimeline?.stop()
        refreshTimeline = null
        webWorkspaceTimeline?.stop()
        webWorkspaceTimeline = null
        contingenciaTab = null
        healthTab = null
        // The pane is captured before its field is nulled so it can still be detached from the
        // notifier below.
        val pane = pdvWebPane
        pdvWebPane = null
        productServiceWebPane = null
        pdvSyncListener?.let { PdvOfflineAppContext.removePostSyncListener(it) }
        pdvSyncListener = null
        pdvUpdateSyncListener?.let { PdvOfflineAppContext.removePostSyncListener(it) }
        pdvUpdateSyncListener = null
        pdvUpdateConfigListener?.let { PdvOfflineAppContext.removeConfigUpdatedListener(it) }
        pdvUpdateConfigListener = null
        workspaceUpdateBanner?.let { PdvUpdateNotifier.detachBanner(it) }
        workspaceUpdateBanner = null
        pane?.let { PdvUpdateNotifier.detachWebPane(it) }
        PdvUpdateNotifier.stopUi()
        PdvOfflineAppContext.selectMainTab = null
        PdvOfflineAppContext.requestReauth = null
    }

    /**
     * The workspace is torn down before the session is cleared, so no listener or timeline touches
     * the session during logout. The window then shrinks back to the centered login scene.
     */
    private fun stopWorkspaceAndReturnToLogin(stage: Stage) {
        clearMainWorkspaceChrome()
        PdvOfflineAppContext.logoutClearSession()
        stage.scene = buildLoginScene(stage)
        stage.isMaximized = false
        stage.centerOnScreen()
        applyWindowIcon(stage)
    }

    private fun wireStageShutdown(stage: Stage) {
        // A close request tears down the workspace and stops sync. The event is not consumed, so
        // the window still closes.
        stage.setOnCloseRequest {
            clearMainWorkspaceChrome()
            PdvOfflineAppContext.stopSync()
        }
    }

    /**
     * Abre a janela principal ocupando a área útil do monitor e a maximiza.
     *
     * Com `PDV_SAFE_WINDOW=1`, usa janela retangular alinhada à área de trabalho (não maximizada),
     * com uma pequena margem nas bordas.
     */
    private fun openStageInSafeFullWindow(stage: Stage) {
        // Both modes set a minimum size of 880x560 first.
        val vis = Screen.getPrimary().visualBounds
        stage.minWidth = 880.0
        stage.minHeight = 560.0
        if (System.getenv("PDV_SAFE_WINDOW") == "1") {
            // Safe mode uses a 4 px margin. For a 1920x1040 area at the origin, the stage sits at
            // 4,4 and measures 1912x1032, never below 1000x640.
            val m = 4.0
            stage.isMaximized = false
            stage.x = vis.minX + m
            stage.y = vis.minY + m
            stage.width = (vis.width - 2 * m).coerceAtLeast(1000.0)
            stage.height = (vis.height - 2 * m).coerceAtLeast(640.0)
            return
        }
        stage.x = vis.minX
        stage.y = vis.minY
        stage.width = vis.width.coerceAtLeast(960.0)
        stage.height = vis.height.coerceAtLeast(600.0)
        // Explicit bounds are set first. Maximizing is then queued with runLater so it applies
        // after those bounds.
        Platform.runLater { stage.isMaximized = true }
    }

    private fun buildSyncDashboard(stage: Stage): VBox {
        // Sets the manual flag and disables the button, then runs syncNow on a worker thread. The
        // finally block clears the flag and calls refreshHud, which re-enables the button once
        // SyncUiState is not busy.
        dashboardSyncButton = Button("Sincronizar agora").apply {
            setOnAction {
                manualSyncThreadRunning = true
                dashboardSyncButton.isDisable = true
                Thread {
                    try {
                        PdvOfflineAppContext.requireSyncEngine().syncNow()
                        Platform.runLater {
                            refreshHud()
                            refreshStats()
                            lastSyncLabel.text = "Ultima sync manual: ${LocalTime.now().format(formatter)}"
                        }
                    } catch (e: Exception) {
                        Platform.runLater {
                            alert(Alert.AlertType.ERROR, "Erro na sincronizacao manual: ${e.message ?: e.javaClass.simpleName}")
                            refreshHud()
                        }
                    } finally {
                        manualSyncThreadRunning = false
                        Platform.runLater { refreshHud() }
                    }
                }.start()
            }
        }
        // Runs only after confirmation and disables both buttons during the reimport. The finally
        // block re-enables this button directly; the sync button comes back through refreshHud.
        fullCatalogResyncButton = Button("Reimportar catalogo completo (representadas)").apply {
            style = "-fx-font-size: 12px;"
            setOnAction {
                val confirm = Alert(Alert.AlertType.CONFIRMATION).apply {
                    title = "PDV Offline"
                    headerText = "Reimportar todo o catalogo?"
                    contentText =
                        "Remove os produtos gravados neste computador e baixa tudo de novo do ERP, incluindo os vinculos de representada " +
                            "(mesma fonte do PDV web). Pode levar varios minutos em bases grandes."
                }
                val r = confirm.showAndWait()
                if (r.isPresent && r.get() == ButtonType.OK) {
                    manualSyncThreadRunning = true
                    dashboardSyncButton.isDisable = true
                    fullCatalogResyncButton.isDisable = true
                    Thread {
                        try {
                            PdvOfflineAppContext.requireSyncEngine().forceFullCatalogResync()
                            Platform.runLater {
                                refreshHud()
                                refreshStats()
                                lastSyncLabel.text = "Ultima reimportacao de catalogo: ${LocalTime.now().format(formatter)}"
                            }
                        } catch (e: Exception) {
                            Platform.runLater {
                                alert(Alert.AlertType.ERROR, "Erro ao reimportar catalogo: ${e.message ?: e.javaClass.simpleName}")
                                refreshHud()
                            }
                        } finally {
                            manualSyncThreadRunning = false
                            Platform.runLater {
                                refreshHud()
                                fullCatalogResyncButton.isDisable = false
                            }
                        }
                    }.start()
                }
            }
        }
        // Both text fields start with the stored COM and USB targets, or empty strings when none
        // are stored.
        printerComField = TextField().apply {
            promptText = "COM4 (opcional)"
            text = PdvOfflineAppContext.localStore.getSyncMeta(META_PRINTER_COM) ?: ""
        }
        printerUsbField = TextField().apply {
            promptText = "\\\\.\\USB001 ou /dev/usb/lp0 (opcional)"
            text = PdvOfflineAppContext.localStore.getSyncMeta(META_PRINTER_USB) ?: ""
        }
        val savedPaperWidth = PdvOfflineAppContext.localStore
            .getSyncMeta(META_PRINTER_PAPER_WIDTH)
        // The stored width string, possibly null, is mapped to a paper profile. That profile is
        // also applied to the printer at the end of this method.
        val initialPaperProfile = ReceiptPaperProfile.fromStoredValue(savedPaperWidth)
        printerPaperProfileCombo = ComboBox<ReceiptPaperProfile>().apply {
            items.addAll(ReceiptPaperProfile.entries)
            selectionModel.select(initialPaperProfile)
        }
        // Rótulo usado como sentinela para a impressora padrão do sistema.
        val systemDefaultLabel = "Padrão do sistema"
        // Placeholder imediato enquanto a enumeração de impressoras roda em segundo plano.
        printerServiceCombo = ComboBox<String>().apply {
            // Until the enumeration thread finishes, the combo holds only the sentinel entry, so
            // save and test treat it as the system default.
            prefWidth = 420.0
            items.add(systemDefaultLabel)
            selectionModel.select(systemDefaultLabel)
        }
        // Looking up print services can be slow, so it runs on a daemon thread that does not keep
        // the JVM alive on exit.
        Thread {
            val t0 = System.currentTimeMillis()
            try {
                val available = PrintServiceLookup.lookupPrintServices(null, null)
                    .map { it.name }
                    .sorted()
                Platform.runLater {
                    val saved = PdvOfflineAppContext.localStore
                        .getSyncMeta(META_PRINTER_DEFAULT_SERVICE)
                        .orEmpty()
                    // The item list is rebuilt as the sentinel followed by the sorted printer
                    // names.
                    printerServiceCombo.items.setAll(systemDefaultLabel)
                    printerServiceCombo.items.addAll(available)
                    when {
                        // A saved printer is reselected only if it is still installed. If it is
                        // missing or blank, the sentinel is selected.
                        saved.isNotBlank() && printerServiceCombo.items.contains(saved) ->
                            printerServiceCombo.selectionModel.select(saved)
                        else ->
                            printerServiceCombo.selectionModel.select(systemDefaultLabel)
                    }
                    log.info("Lista de impressoras carregada: {} nome(s) em {} ms",
                        available.size, System.currentTimeMillis() - t0)
                }
            } catch (e: Exception) {
                log.warn("Falha ao enumerar impressoras do sistema: {}", e.message, e)
                // If enumeration fails, the combo keeps only the sentinel.
                Platform.runLater {
                    printerServiceCombo.selectionModel.select(systemDefaultLabel)
                }
            }
        }.apply { name = "pdv-printer-enumeration"; isDaemon = true }.start()
        val savePrinterCfgBtn = Button("Salvar impressora").apply {
            // Blank COM and USB entries are saved as empty strings, the sentinel as an empty
            // service, and a missing paper selection as MM_80. All four keys are persisted before
            // the printer is reconfigured.
            setOnAction {
                val com = printerComField.text?.trim().orEmpty()
                val usb = printerUsbField.text?.trim().orEmpty()
                val selectedService = printerServiceCombo.selectionModel.selectedItem ?: systemDefaultLabel
                val service = if (selectedService == systemDefaultLabel) "" else selectedService
                val paperProfile = printerPaperProfileCombo.selectionModel.selectedItem ?: ReceiptPaperProfile.MM_80
                PdvOfflineAppContext.localStore.setSyncMeta(META_PRINTER_COM, com)
                PdvOfflineAppContext.localStore.setSyncMeta(META_PRINTER_USB, usb)
                PdvOfflineAppContext.localStore.setSyncMeta(META_PRINTER_DEFAULT_SERVICE, service)
                // The width is stored as its millimetre number, which fromStoredValue reads back
                // on the next build.
                PdvOfflineAppContext.localStore.setSyncMeta(META_PRINTER_PAPER_WIDTH, paperProfile.widthMm.toString())
                ReceiptPrinter.configurePrinterTargets(com, usb, service)
                ReceiptPrinter.configurePaperProfile(paperProfile)
                alert(Alert.AlertType.INFORMATION, "Configuração de impressora salva para ${paperProfile.widthMm} mm.")
            }
        }
        val testPrinterBtn = Button("Imprimir teste").apply {
            // The current form values are applied to the printer without being persisted. After a
            // test, the printer keeps that setup until the next save or rebuild.
            setOnAction {
                val selectedService = printerServiceCombo.selectionModel.selectedItem ?: systemDefaultLabel
                val service = if (selectedService == systemDefaultLabel) "" else selectedService
                val com = printerComField.text?.trim().orEmpty()
                val usb = printerUsbField.text?.trim().orEmpty()
                ReceiptPrinter.configurePrinterTargets(com, usb, service)
                ReceiptPrinter.configurePaperProfile(printerPaperProfileCombo.selectionModel.selectedItem ?: ReceiptPaperProfile.MM_80)
                val lines = listOf(
                    "Terminal: ${PdvOfflineAppContext.terminalDisplayName()}",
                    "ID: ${PdvOfflineAppContext.terminalId}",
                    "ERP: ${PdvOfflineAppContext.erpBaseUrl}",
                    "Resultado esperado: texto legível no papel/PDF.",
                )
                // The printer's returned text is shown as is in an information dialog.
                val result = ReceiptPrinter.printOperationalReceipt("TESTE DE IMPRESSÃO", lines)
                alert(Alert.AlertType.INFORMATION, result)
            }
        }
        // At build time the printer is configured from the stored service name. The combo is not
        // used here because it is still being populated.
        ReceiptPrinter.configurePrinterTargets(printerComField.text.trim(), printerUsbField.text.trim(), PdvOfflineAppContext.localStore.getSyncMeta(META_PRINTER_DEFAULT_SERVICE).orEmpty())
        ReceiptPrinter.configurePaperProfile(initialPaperProfile)

        val root = VBox(10.0).apply {
            padding = Insets(16.0)
            children.addAll(
                Label("PDV Offline — Acme ERP").apply {
                    style = "-fx-font-size: 18px; -fx-font-weight: bold;"
                },
                Label("ERP: ${PdvOfflineAppContext.erpBaseUrl}"),
                Label("Status agora").apply {
                    style = "-fx-font-size: 12px; -fx-font-weight: bold;"
                },
                phaseTitleLabel,
                phaseDetailLabel,
                progressBar.apply { VBox.setVgrow(this, Priority.NEVER) },
                summaryLabel,
                errorLabel,
                Label("Numeros").apply {
                    style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 8 0 0 0;"
                },
                outboxLabel,
                catalogLabel,
                lastSyncLabel,
                hintLabel,
                dashboardSyncButton,
                fullCatalogResyncButton,
                Label("Impressora térmica / cupom").apply {
                    style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 8 0 0 0;"
                },
                Label("COM (Windows):"),
                printerComField,
                Label("USB path (opcional):"),
                printerUsbField,
                Label("Largura da bobina:"),
                printerPaperProfileCombo,
                Label("Impressora padrão (fallback):"),
                printerServiceCombo,
                HBox(8.0, savePrinterCfgBtn, testPrinterBtn),
            )
        }
        // An immediate refresh fills the dashboard before the first 500 ms tick.
        refreshHud()
        refreshStats()
        refreshTimeline?.stop()
        refreshTimeline = Timeline(
            KeyFrame(
                Duration.millis(500.0),
                {
                    refreshHud()
                    refreshStats()
                },
            ),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
        return root
    }

    /**
     * Copies the latest sync snapshot into the dashboard labels, progress bar and tab titles. It
     * also sets the button states.
     */
    private fun refreshHud() {
        val s = SyncUiState.snapshot()
        phaseTitleLabel.text = s.phaseTitle
        phaseDetailLabel.text = s.phaseDetail
        // Indeterminate progress switches the bar to its animated mode; otherwise the snapshot's
        // progress fraction is shown.
        if (s.progressIndeterminate) {
            progressBar.progress = ProgressBar.INDETERMINATE_PROGRESS
        } else {
            progressBar.progress = s.progress
        }
        summaryLabel.text = s.lastCycleSummary
        // With 2 pending contingency documents, the tab reads "Contingência NFC-e (2)". With 0 it
        // shows the plain title.
        contingenciaTab?.text = if (s.contingenciaPendingCount > 0) {
            "Contingência NFC-e (${s.contingenciaPendingCount})"
        } else {
            "Contingência NFC-e"
        }
        refreshHealthHeader(s.pendingEventsCount, s.contingenciaPendingCount, !s.lastError.isNullOrBlank())
        if (s.lastError.isNullOrBlank()) {
            errorLabel.isVisible = false
            errorLabel.text = ""
        } else {
            errorLabel.isVisible = true
            errorLabel.text = s.lastError
        }
        if (::dashboardSyncButton.isInitialized) {
            // Either an engine-reported busy state or a running manual thread keeps both dashboard
            // buttons disabled.
            dashboardSyncButton.isDisable = s.busy || manualSyncThreadRunning
        }
        if (::fullCatalogResyncButton.isInitialized) {
            fullCatalogResyncButton.isDisable = s.busy || manualSyncThreadRunning
        }
    }

    private fun refreshHealthHeader(pending: Int, contingencia: Int, hasError: Boolean) {
        // Both state classes are removed first so repeated refreshes never stack warn and bad
        // styles.
        healthQueueTag.styleClass.removeAll("pdv-health-warn", "pdv-health-bad")
        healthNfceTag.styleClass.removeAll("pdv-health-warn", "pdv-health-bad")
        // An error outranks the queue count. With no error and 3 pending, the tag reads "3 envios
        // na fila" with the warn style; with 0 it shows the up-to-date text.
        when {
            hasError -> {
                healthQueueTag.text = "Sincronização com erro"
                healthQueueTag.styleClass.add("pdv-health-bad")
            }
            pending > 0 -> {
                healthQueueTag.text = if (pending == 1) "1 envio na fila" else "$pending envios na fila"
                healthQueueTag.styleClass.add("pdv-health-warn")
            }
            else -> healthQueueTag.text = "ERP em dia"
        }
        // When the count is 0 the tag is hidden and unmanaged, so it takes no space in the header.
        healthNfceTag.isVisible = contingencia > 0
        healthNfceTag.isManaged = contingencia > 0
        healthNfceTag.text = "$contingencia NFC-e em contingência"
        if (contingencia > 0) {
            healthNfceTag.styleClass.add("pdv-health-bad")
        }
        // Only contingency documents and an error count as issues; pending queue items do not.
        // With 2 contingency documents plus an error, the title shows "(3)".
        val issues = contingencia + if (hasError) 1 else 0
        healthTab?.text = if (issues > 0) "Saúde do PDV ($issues)" else "Saúde do PDV"
    }

    /**
     * Runs on the FX thread every 500 ms. It queries the store for the total pending,
     * ready-to-send and awaiting-import outbox counts, then the catalog size.
     */
    private fun refreshStats() {
        val store = PdvOfflineAppContext.localStore
        outboxLabel.text = "Eventos no outbox: ${store.countPendingOutbox()} " +
            "(envio: ${store.countReadyToSendOutbox()}, aguardando importacao ERP: ${store.countAwaitingImportOutbox()})"
        catalogLabel.text = "Produtos no catalogo local: ${store.countCatalogProducts()}"
    }

    /**
     * Shows a modal dialog with no header and blocks until the user closes it.
     */
    private fun alert(type: Alert.AlertType, message: String) {
        Alert(type, message).apply {
            title = "PDV Offline"
            headerText = null
        }.showAndWait()
    }

    /**
     * Keys for the sync metadata table. Changing a value makes previously saved logins and printer
     * settings unreadable under the new key.
     */
    companion object {
        const val META_LAST_EMAIL = "login_last_email"
        const val META_REMEMBER_PASSWORD = "login_remember_password"
        const val META_LOGIN_PASSWORD_CIPHER_V1 = "login_password_cipher_v1"
        const val META_PRINTER_COM = "printer_com"
        const val META_PRINTER_USB = "printer_usb"
        const val META_PRINTER_DEFAULT_SERVICE = "printer_default_service"
        const val META_PRINTER_PAPER_WIDTH = "printer_paper_width_mm"
    }
}
