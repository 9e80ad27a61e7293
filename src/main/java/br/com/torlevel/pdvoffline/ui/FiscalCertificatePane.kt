/*
 * A JavaFX settings panel for the A1 certificate and the local NFC-e setup, backed by
 * FiscalCertificateService for loading, saving, validating and remembering the password. On
 * construction it fills the fields from the saved settings, restores a remembered password when
 * allowed and starts a background validation whose result updateStatusLabel renders. Saving builds
 * a FiscalCertificateSettings from the fields, stores it, persists or forgets the password and
 * revalidates. The panel also shows server numbering from the cached sync snapshot, can reserve a
 * number on the server, and tracks the last local emission through a listener on
 * PdvOfflineAppContext. Slow calls run on daemon threads and hand UI updates back through
 * Platform.runLater.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateLoadResult
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateService
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateSettings
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateStatus
import br.com.torlevel.pdvoffline.fiscal.FiscalLastEmissionEntry
import br.com.torlevel.pdvoffline.fiscal.daysUntilExpiry
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfeSchemasDirectory
import br.com.torlevel.pdvoffline.sync.NfceReserveResult

import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser

import org.slf4j.LoggerFactory

/**
 * Lays its sections out in a VBox with 10px spacing; the injected service is the only source of
 * settings, password storage and certificate validation used here.
 */
class FiscalCertificatePane(
    private val service: FiscalCertificateService,
) : VBox(10.0) {

    private val log = LoggerFactory.getLogger(FiscalCertificatePane::class.java)

    /**
     * Not editable, so the path changes only through the file chooser, the Limpar button or
     * loadInitial; readers trim it before use.
     */
    private val pathField = TextField().apply {
        promptText = "C:\\Caminho\\para\\certificado-a1.pfx"
        prefColumnCount = 40
        isEditable = false
    }

    private val browseButton = Button("Procurar...").apply {
        setOnAction { onBrowse() }
    }

    /**
     * Only clears the field and resets the status; nothing is persisted until Save, and the
     * password field is left as it is.
     */
    private val clearPathButton = Button("Limpar").apply {
        setOnAction {
            pathField.text = ""
            updateStatusLabel(FiscalCertificateStatus.EMPTY)
        }
    }

    private val passwordField = PasswordField().apply {
        promptText = "Senha do certificado A1"
        prefColumnCount = 30
    }

    /**
     * Read by onSave to choose between persisting and forgetting the password, and by loadInitial
     * to decide whether a remembered password is read back.
     */
    private val rememberPasswordCheck = CheckBox(
        "Lembrar senha neste computador (cifrada com chave da maquina; nao usa keychain do SO)",
    ).apply {
        styleClass.add("pdv-fiscal-remember")
    }

    /**
     * Starts selected, but loadInitial overwrites it with allowServerSefazFallback from the saved
     * settings.
     */
    private val serverFallbackCheck = CheckBox(
        "Se a SEFAZ local falhar por rede, tentar envio pelo servidor (mesmo certificado no Fiscal 2026)",
    ).apply {
        isSelected = true
        isWrapText = true
    }

    private val cscIdField = TextField().apply {
        promptText = "ID do CSC (ex.: 000001)"
        prefColumnCount = 12
    }

    private val cscValueField = TextField().apply {
        promptText = "Token CSC (segredo da SEFAZ)"
        prefColumnCount = 40
    }

    private val nfceSerieField = TextField().apply {
        promptText = "Serie NFC-e (ex.: 1)"
        prefColumnCount = 8
    }

    /**
     * Parsed on save with toLongOrNull and clamped at zero: "12" saves 12, while "abc" or "-5"
     * save 0, and a stored 0 is shown back as an empty field.
     */
    private val nfceNextNumberField = TextField().apply {
        promptText = "Proximo numero (ex.: 1)"
        prefColumnCount = 10
    }

    /**
     * Offers exactly two values; loadInitial maps any saved ambiente that is not "producao"
     * (ignoring case) to "homologacao", so "PRODUCAO" selects producao and "" selects homologacao.
     */
    private val ambienteCombo = ComboBox<String>().apply {
        items.addAll("homologacao", "producao")
        selectionModel.select("homologacao")
        prefWidth = 180.0
    }

    private val ufField = TextField().apply {
        promptText = "UF (ex.: SP)"
        prefColumnCount = 4
    }

    private val validateButton = Button("Validar certificado").apply {
        setOnAction { onValidate() }
    }

    /**
     * Marked as the default button, so Enter in the scene triggers onSave.
     */
    private val saveButton = Button("Salvar configuracao fiscal").apply {
        defaultButtonProperty().set(true)
        setOnAction { onSave() }
    }

    private val forgetPasswordButton = Button("Esquecer senha lembrada").apply {
        setOnAction { onForgetPassword() }
    }

    private val statusLabel = Label("Certificado nao configurado.").apply {
        isWrapText = true
        style = "-fx-font-size: 12px; -fx-text-fill: #334155;"
    }

    private val detailLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
    }

    /**
     * Its style is replaced per entry in refreshLastEmissionDisplay; the no-entry branch sets only
     * the text.
     */
    private val lastEmissionLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 12px; -fx-text-fill: #0f172a; -fx-font-weight: bold;"
    }

    private val lastEmissionDetailLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
    }

    /**
     * Hidden and unmanaged so it takes no layout space until refreshLastEmissionDisplay decides a
     * contingency link applies; selectMainTab is nullable, so a click does nothing when no tab
     * selector is registered.
     */
    private val openContingenciaBtn = Button("Abrir Saúde do PDV › Contingência NFC-e").apply {
        styleClass.add("pdv-secondary-button")
        isVisible = false
        isManaged = false
        setOnAction {
            PdvOfflineAppContext.selectMainTab?.invoke(PdvOfflineAppContext.TAB_CONTINGENCIA)
        }
    }

    private val helpLabel = Label(
        "Este desktop guarda o certificado e o CSC apenas localmente. " +
            "Em \"Lembrar senha\" o valor e cifrado com chave derivada de material da maquina + arquivo oculto (.pdv-install-secret), " +
            "e fica inutilizavel se o SQLite for copiado para outro PC. " +
            "Esses dados habilitam o pipeline para emissao local de NFC-e (modelo 65). " +
            "A emissao NFC-e local usa este certificado para assinar e transmitir a SEFAZ (java-nfe). " +
            "Preencha UF, ambiente e CSC. Na primeira emissao os schemas XSD sao baixados para a pasta data/. " +
            "Numeracao: o PDV web e as vendas importadas usam o contador do servidor (Fiscal 2026); " +
            "para emissao local na SEFAZ use serie distinta da serie web no mesmo CNPJ, evitando colisao de numero+serie.",
    ).apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #475569;"
    }

    /**
     * Filled only by refreshErpNumeracaoFromCachedConfig, at startup, on the refresh button and
     * after a successful reservation.
     */
    private val erpNumeracaoLabel = Label().apply {
        isWrapText = true
        style = "-fx-font-size: 11px; -fx-text-fill: #92400e;"
    }

    private val refreshErpFilaBtn = Button("Atualizar fila ERP").apply {
        styleClass.add("pdv-secondary-button")
        tooltip = Tooltip(
            "Le novamente o ultimo snapshot de /sync/config (serie e proximo numero no servidor).",
        )
        setOnAction { refreshErpNumeracaoFromCachedConfig() }
    }

    /**
     * Advances the server counter, so each click consumes a number even if nothing is emitted with
     * it.
     */
    private val reserveNfceServidorBtn = Button("Reservar 1 numero no servidor").apply {
        styleClass.add("pdv-secondary-button")
        tooltip = Tooltip(
            "Chama POST /api/pdv-offline/sync/nfce/reserve-next: reserva atomicamente o proximo numero " +
                "e avanca o contador no Fiscal 2026. Use apenas em fluxos conscientes (pode criar salto se nao emitir).",
        )
        setOnAction { onReserveNfceNoServidor() }
    }

    /**
     * Property initializers run before this block because they are declared above it, so every
     * control already exists when the layout is assembled and handlers fire.
     */
    init {
        padding = Insets(14.0)

        val title = Label("Fiscal — Certificado A1 e NFC-e local").apply {
            style = "-fx-font-size: 16px; -fx-font-weight: bold;"
        }

        val pathRow = buildCertificateRow()
        val passwordRow = buildPasswordRow()
        val nfceGrid = buildNfceGrid()
        val buttonRow = HBox(8.0, validateButton, saveButton, forgetPasswordButton).apply {
            alignment = Pos.CENTER_LEFT
        }
        val statusTitle = Label("Status atual").apply {
            style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 8 0 0 0;"
        }

        val erpFilaRow = HBox(8.0, refreshErpFilaBtn, reserveNfceServidorBtn).apply {
            alignment = Pos.CENTER_LEFT
        }

        val lastEmissionTitle = Label("Ultima emissao NFC-e local").apply {
            style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 12 0 0 0;"
        }

        children.addAll(
            title,
            helpLabel,
            erpNumeracaoLabel,
            erpFilaRow,
            pathRow,
            passwordRow,
            rememberPasswordCheck,
            serverFallbackCheck,
            nfceGrid,
            buttonRow,
            statusTitle,
            statusLabel,
            detailLabel,
            lastEmissionTitle,
            lastEmissionLabel,
            lastEmissionDetailLabel,
            openContingenciaBtn,
        )

        // The same lambda instance must be kept because removal matches by reference; wrapping in
        // runLater keeps label updates on the FX thread whatever thread publishes the entry.
        val emissionListener: (FiscalLastEmissionEntry) -> Unit = { entry ->
            Platform.runLater { refreshLastEmissionDisplay(entry) }
        }
        PdvOfflineAppContext.addFiscalEmissionListener(emissionListener)
        // Stop listening once the pane is detached from its scene
        sceneProperty().addListener { _, _, scene ->
            if (scene == null) PdvOfflineAppContext.removeFiscalEmissionListener(emissionListener)
        }

        // Runs after the listener is attached; it may start a background validation, while the two
        // calls below read local data synchronously.
        loadInitial()
        refreshErpNumeracaoFromCachedConfig()
        // A null result from the store shows the "no emission" text and keeps the contingency
        // button hidden.
        refreshLastEmissionDisplay(PdvOfflineAppContext.fiscalLastEmissionStore.loadLatest())
    }

    /**
     * Must run on the FX thread; it rewrites both emission labels and the visibility of the
     * contingency button from one entry.
     */
    private fun refreshLastEmissionDisplay(entry: FiscalLastEmissionEntry?) {
        if (entry == null) {
            lastEmissionLabel.text = "Nenhuma emissao local registrada neste terminal."
            lastEmissionDetailLabel.text = ""
            openContingenciaBtn.isVisible = false
            openContingenciaBtn.isManaged = false
            return
        }
        val badge = if (entry.success) "OK" else "FALHA"
        val color = if (entry.success) "#166534" else "#b91c1c"
        lastEmissionLabel.text = "[$badge] Canal: ${entry.channelLabel()}"
        lastEmissionLabel.style =
            "-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: $color;"
        val lines = buildString {
            // Keeps the first 19 characters of the ISO timestamp, which hold date and time to the
            // second, dropping fractions and offset, and swaps the T separator for a space;
            // shorter strings are kept whole.
            append("Quando: ").append(entry.atIso.take(19).replace('T', ' '))
            if (entry.chaveAcesso.isNotBlank()) append("\nChave: ").append(entry.chaveAcesso)
            if (entry.protocolo.isNotBlank()) append("\nProtocolo: ").append(entry.protocolo)
            if (entry.message.isNotBlank()) append("\n").append(entry.message)
        }
        lastEmissionDetailLabel.text = lines
        // Example: a failed entry with nfceId 7 shows the button, a failed entry with nfceId 0 and
        // no pending contingency hides it, and a pending contingency shows it even on success.
        val showCont = entry.contingencyPending || (!entry.success && entry.nfceId > 0)
        openContingenciaBtn.isVisible = showCont
        openContingenciaBtn.isManaged = showCont
    }

    private fun buildCertificateRow(): HBox {
        // Lets the path field absorb the extra width of the row.
        HBox.setHgrow(pathField, Priority.ALWAYS)
        return HBox(8.0, Label("Arquivo .pfx/.p12:"), pathField, browseButton, clearPathButton).apply {
            alignment = Pos.CENTER_LEFT
        }
    }

    private fun buildPasswordRow(): HBox {
        return HBox(8.0, Label("Senha do certificado:"), passwordField).apply {
            alignment = Pos.CENTER_LEFT
        }
    }

    /**
     * A four-column grid of label and field pairs: CSC id and token, series and next number, then
     * environment and UF.
     */
    private fun buildNfceGrid(): GridPane {
        return GridPane().apply {
            hgap = 12.0
            vgap = 8.0
            padding = Insets(4.0, 0.0, 4.0, 0.0)
            add(Label("CSC (ID):"), 0, 0)
            add(cscIdField, 1, 0)
            add(Label("CSC (token):"), 2, 0)
            add(cscValueField, 3, 0)
            add(Label("Serie NFC-e:"), 0, 1)
            add(nfceSerieField, 1, 1)
            add(Label("Proximo numero:"), 2, 1)
            add(nfceNextNumberField, 3, 1)
            add(Label("Ambiente:"), 0, 2)
            add(ambienteCombo, 1, 2)
            add(Label("UF:"), 2, 2)
            add(ufField, 3, 2)
        }
    }

    /**
     * Copies every saved setting into the controls, then triggers validation with whatever
     * password ended up in the field.
     */
    private fun loadInitial() {
        val settings = service.loadSettings()
        pathField.text = settings.certificatePath
        rememberPasswordCheck.isSelected = settings.rememberPassword
        cscIdField.text = settings.cscId
        cscValueField.text = settings.cscValue
        nfceSerieField.text = settings.nfceSerie
        nfceNextNumberField.text = if (settings.nfceNextNumber > 0) {
            settings.nfceNextNumber.toString()
        } else {
            ""
        }
        ambienteCombo.selectionModel.select(
            if (settings.ambiente.equals("producao", ignoreCase = true)) "producao" else "homologacao",
        )
        ufField.text = settings.uf
        serverFallbackCheck.isSelected = settings.allowServerSefazFallback

        // The remembered password is read only when a path is stored and remembering is enabled; a
        // null or empty result leaves the field untouched.
        if (settings.certificatePath.isNotBlank() && settings.rememberPassword) {
            service.readRememberedPassword()?.takeIf { it.isNotEmpty() }?.let { passwordField.text = it }
        }
        revalidateInBackgroundIfPossible(settings)
    }

    /**
     * Ends in one of three states: empty status when no path is configured, an EMPTY_PASSWORD
     * error prompting the user to validate, or an asynchronous validation result.
     */
    private fun revalidateInBackgroundIfPossible(settings: FiscalCertificateSettings) {
        if (!settings.isCertificatePathConfigured) {
            updateStatusLabel(FiscalCertificateStatus.EMPTY)
            return
        }
        // Read on the calling FX thread before the worker starts, since controls are not read from
        // the background thread.
        val password = passwordField.text
        if (password.isNullOrEmpty()) {
            updateStatusLabel(
                FiscalCertificateStatus.error(
                    FiscalCertificateLoadResult.Failure.Code.EMPTY_PASSWORD,
                    "Informe a senha do certificado e clique em Validar.",
                ),
            )
            return
        }
        statusLabel.text = "Validando certificado..."
        // Shares its thread name with onValidate; the status is applied through runLater because
        // the label belongs to the FX thread.
        Thread {
            val status = service.validateAndDescribe(
                Path.of(settings.certificatePath),
                password.toCharArray(),
            )
            Platform.runLater { updateStatusLabel(status) }
        }.apply {
            isDaemon = true
            name = "pdv-fiscal-cert-validate"
            start()
        }
    }

    /**
     * Opens the chooser owned by the pane's window when attached; cancelling returns null and
     * leaves the path unchanged, and a selection is neither validated nor saved automatically.
     */
    private fun onBrowse() {
        val chooser = FileChooser().apply {
            title = "Selecione o certificado digital A1"
            extensionFilters += FileChooser.ExtensionFilter(
                "Certificado A1 (*.pfx, *.p12)",
                "*.pfx",
                "*.p12",
            )
            extensionFilters += FileChooser.ExtensionFilter(
                "Todos os arquivos",
                "*.*",
            )
        }
        val window = scene?.window
        val selection = chooser.showOpenDialog(window) ?: return
        pathField.text = selection.absolutePath
    }

    /**
     * Checks the path and password first and warns with a modal alert, starting no thread when
     * either is empty.
     */
    private fun onValidate() {
        val path = pathField.text.trim()
        if (path.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Selecione primeiro o arquivo .pfx/.p12.")
            return
        }
        val password = passwordField.text
        if (password.isNullOrEmpty()) {
            alert(Alert.AlertType.WARNING, "Informe a senha do certificado.")
            return
        }

        // The button stays disabled until the result is applied, so validations cannot overlap; it
        // is re-enabled in the same runLater even when validation throws.
        validateButton.isDisable = true
        statusLabel.text = "Validando certificado..."

        Thread {
            // Any exception becomes an UNEXPECTED status carrying the message, or the exception's
            // simple class name when the message is null.
            val status = try {
                service.validateAndDescribe(Path.of(path), password.toCharArray())
            } catch (error: Exception) {
                log.warn("Falha inesperada ao validar certificado: {}", error.message, error)
                FiscalCertificateStatus.error(
                    FiscalCertificateLoadResult.Failure.Code.UNEXPECTED,
                    "Falha inesperada: ${error.message ?: error.javaClass.simpleName}",
                )
            }
            Platform.runLater {
                updateStatusLabel(status)
                validateButton.isDisable = false
            }
        }.apply {
            isDaemon = true
            name = "pdv-fiscal-cert-validate"
            start()
        }
    }

    /**
     * Order: require a path, build and save settings, prewarm schemas, persist or forget the
     * password, confirm, then revalidate with the settings just saved.
     */
    private fun onSave() {
        val path = pathField.text.trim()
        if (path.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Selecione o arquivo .pfx/.p12 antes de salvar.")
            return
        }

        // A null or blank selection falls back to "homologacao".
        val ambiente = ambienteCombo.selectionModel.selectedItem?.ifBlank { "homologacao" } ?: "homologacao"
        val nextNumber = nfceNextNumberField.text.trim().toLongOrNull()?.coerceAtLeast(0) ?: 0L

        val settings = FiscalCertificateSettings(
            path,
            rememberPasswordCheck.isSelected,
            "",
            cscId = cscIdField.text.trim(),
            cscValue = cscValueField.text.trim(),
            nfceSerie = nfceSerieField.text.trim(),
            nfceNextNumber = nextNumber,
            ambiente = ambiente,
            uf = ufField.text.trim().uppercase(),
            allowServerSefazFallback = serverFallbackCheck.isSelected,
        )
        service.saveSettings(settings)
        // Schemas are resolved only when the local store exists, since its dataDirectory is
        // needed; exceptions are ignored so the save outcome does not depend on this step.
        if (PdvOfflineAppContext.isLocalStoreInitialized) {
            Thread {
                try {
                    NfeSchemasDirectory.resolve(PdvOfflineAppContext.localStore.dataDirectory)
                } catch (_: Exception) {
                }
            }.apply {
                isDaemon = true
                name = "pdv-fiscal-schemas-prewarm"
                start()
            }
        }

        // Checked with a non-empty password persists it; unchecked forgets it; checked with an
        // empty field changes nothing in password storage.
        val password = passwordField.text
        if (rememberPasswordCheck.isSelected && !password.isNullOrEmpty()) {
            service.persistPassword(password.toCharArray())
        } else if (!rememberPasswordCheck.isSelected) {
            service.forgetPassword()
        }

        // showAndWait blocks, so revalidation starts only after the user dismisses the
        // confirmation.
        alert(Alert.AlertType.INFORMATION, "Configuracao fiscal salva.")
        revalidateInBackgroundIfPossible(settings)
    }

    /**
     * Clears the stored password, the field and the checkbox, but does not call saveSettings.
     */
    private fun onForgetPassword() {
        service.forgetPassword()
        rememberPasswordCheck.isSelected = false
        passwordField.clear()
        alert(Alert.AlertType.INFORMATION, "Senha lembrada removida do disco local.")
    }

    /**
     * Reads only the locally cached snapshot stored under "pdv_config_snapshot" and makes no
     * network call; without an initialized store or a parsable snapshot it shows guidance text
     * instead.
     */
    private fun refreshErpNumeracaoFromCachedConfig() {
        if (!PdvOfflineAppContext.isLocalStoreInitialized) {
            erpNumeracaoLabel.text =
                "Fila NFC-e no ERP: conclua o login no PDV offline para receber o snapshot de /sync/config."
            return
        }
        val snap = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        if (snap == null) {
            erpNumeracaoLabel.text =
                "Fila NFC-e no ERP: snapshot ainda nao disponivel. Aguarde a sincronizacao automatica ou use Saúde do PDV › Sincronização."
            return
        }
        val head = buildString {
            // Each part is added only when present: a blank series is skipped, and a null or
            // non-positive next number is skipped; the final trim drops the trailing space left
            // after the series.
            val serie = snap.nfceSerie?.trim().orEmpty()
            if (serie.isNotEmpty()) {
                append("Serie no servidor (Fiscal 2026): ").append(serie).append(". ")
            }
            val n = snap.nfceProximoNumeroErp
            if (n != null && n > 0) {
                append("Proximo numero na fila do servidor: ").append(n).append(".")
            }
        }.trim()
        val help = snap.nfceNumeracaoOfflineHelp.trim()
        // Header and help are joined with a blank line when both exist; if neither exists a fixed
        // "no data" message is shown.
        erpNumeracaoLabel.text = when {
            head.isNotEmpty() && help.isNotEmpty() -> "$head\n\n$help"
            head.isNotEmpty() -> head
            help.isNotEmpty() -> help
            else -> "Fiscal 2026: sem dados de numeracao no ultimo snapshot."
        }
    }

    /**
     * Everything, including the client lookup, runs on a daemon thread; a lookup that throws is
     * treated like a missing session.
     */
    private fun onReserveNfceNoServidor() {
        Thread {
            val client = try {
                PdvOfflineAppContext.erpSyncClientOrNull()
            } catch (_: Exception) {
                null
            }
            if (client == null) {
                Platform.runLater {
                    alert(
                        Alert.AlertType.WARNING,
                        "Sem sessao ERP ativa. Faca login no PDV offline para reservar numero.",
                    )
                }
                return@Thread
            }
            // Performs the server reservation on the worker thread; both outcomes are reported
            // through runLater because alerts and fields must be touched on the FX thread.
            when (val r = client.reserveNfceNextNumberOnServer()) {
                is NfceReserveResult.Success -> {
                    Platform.runLater {
                        // Overwrites the series and next-number fields but does not save them; the
                        // user still has to click Save for the local settings to change.
                        nfceSerieField.text = r.serie
                        nfceNextNumberField.text = r.numero.toString()
                        alert(
                            Alert.AlertType.INFORMATION,
                            "Reservado no servidor: NFC-e serie ${r.serie}, numero ${r.numero}. " +
                                "Proximo contador livre no ERP: ${r.proximoNumeroErp}. " +
                                "Ajuste o proximo numero local conforme a politica do terminal (emissao local vs importacao).",
                        )
                        // Re-reads the stored snapshot, not the reservation result, so the label
                        // changes only if the cached snapshot has already been updated.
                        refreshErpNumeracaoFromCachedConfig()
                    }
                }
                is NfceReserveResult.Failure -> {
                    Platform.runLater {
                        alert(Alert.AlertType.ERROR, "Reserva recusada: ${r.reason}")
                    }
                }
            }
        }.apply {
            isDaemon = true
            name = "pdv-fiscal-reserve-nfce"
            start()
        }
    }

    /**
     * A status without info is shown as its error message, or a default text, with details
     * cleared.
     */
    private fun updateStatusLabel(status: FiscalCertificateStatus) {
        val info = status.info
        if (info == null) {
            statusLabel.text = status.errorMessage ?: "Certificado nao configurado."
            statusLabel.style = "-fx-font-size: 12px; -fx-text-fill: #b91c1c;"
            detailLabel.text = ""
            return
        }
        statusLabel.text = status.shortLabel()
        // Expiry is checked before the 0 to 30 day window: 10 days left takes the middle style, 45
        // days the last one, and an expired certificate always takes the first.
        statusLabel.style = when {
            info.isExpired() -> "-fx-font-size: 12px; -fx-text-fill: #b91c1c;"
            info.daysUntilExpiry() in 0L..30L -> "-fx-font-size: 12px; -fx-text-fill: #92400e;"
            else -> "-fx-font-size: 12px; -fx-text-fill: #166534;"
        }
        val zone = ZoneId.systemDefault()
        // Validity dates are shown in the machine's default time zone as day/month/year
        // hour:minute.
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        detailLabel.text = buildString {
            append("Subject: ").append(info.subjectDn).append('\n')
            append("Emissor: ").append(info.issuerCommonName).append('\n')
            append("Valido de ")
                .append(info.notBefore.atZone(zone).format(formatter))
                .append(" ate ")
                .append(info.notAfter.atZone(zone).format(formatter))
                .append('\n')
            append("Numero de serie: ").append(info.serialNumberHex).append('\n')
            append("Thumbprint SHA-1: ").append(info.sha1Thumbprint)
        }
    }

    /**
     * Modal and blocking until dismissed; it must be called on the FX thread, which is why the
     * background paths wrap it in runLater.
     */
    private fun alert(type: Alert.AlertType, message: String) {
        Alert(type, message).apply {
            title = "PDV Offline — Fiscal"
            headerText = null
        }.showAndWait()
    }
}
