package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization
import br.com.torlevel.pdvoffline.storage.OfflineCashierMovementPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftOpenedPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashOpenExtraZeroKeys
import br.com.torlevel.pdvoffline.storage.offlineClosureMethodLabels
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.LinkedHashMap
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.RadioButton
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.text.FontWeight
import javafx.stage.Screen
import javafx.util.StringConverter

class PdvSalesPane : BorderPane() {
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
        // Negative entries are clamped to zero, and the value is rounded to cents before it is
        // stored and sent in the shift payload.
        val initial = parseMoney(raw).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val now = Instant.now().toString()
        // Every per-shift counter is reset to zero on open, so totals from a previous shift never
        // carry into this one.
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
        // Additional counters that the closure flow expects are also zeroed here, so reads during
        // the shift always find a value.
        offlineCashOpenExtraZeroKeys().forEach { setCashMeta(it, "0") }
        // The shift-opened record is persisted locally before a background sync is requested, so
        // the opening survives when the terminal is offline.
        PdvOfflineAppContext.localStore.saveCashierShiftOpened(
            OfflineCashierShiftOpenedPayloadV1(
                initialBalance = initial.toPlainString(),
                openedAt = now,
                openedByEmail = PdvOfflineAppContext.localStore.getSyncMeta("login_last_email"),
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        alert(Alert.AlertType.INFORMATION, "Caixa aberto com R$ ${formatMoney(initial)}.")
    }

    private fun registrarMovimentoCaixaOffline(isSupply: Boolean) {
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
        // A blank answer or a cancelled dialog has already returned above; an input that parses to
        // zero or below is rejected next.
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
        // Cancelling the note dialog still proceeds with an empty reason, because the note is
        // optional.
        val note = reasonDialog.showAndWait().orElse("").trim()
        val createdAt = Instant.now().toString()
        val amountCanonical = amount.toPlainString()
        val movementType =
            if (isSupply) "supply" else "withdraw"
        // The authorization is bound to the same type, canonical amount and timestamp that are
        // later saved in the movement, so these values must not change between here and the save.
        val outcome = promptCashierAuthorization(movementType, amountCanonical, createdAt) ?: return
        // A null outcome means the supervisor dialog was cancelled or no authorizer is synced, and
        // the method returns silently; a denied outcome or one without proof shows an error, and
        // the cash totals are left untouched.
        if (!outcome.ok || outcome.proof == null) {
            alert(Alert.AlertType.ERROR, outcome.error ?: "Autorização de supervisor obrigatória.")
            return
        }
        val metaKey = if (isSupply) "cash.supplies" else "cash.withdraws"
        // The running total is updated only after authorization succeeds, so a denied or cancelled
        // movement never changes the cash totals.
        setCashMeta(metaKey, cashMetaDecimal(metaKey).add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString())
        PdvOfflineAppContext.localStore.saveCashierMovement(
            OfflineCashierMovementPayloadV1(
                movementType = movementType,
                amount = amountCanonical,
                reason = note,
                createdAt = createdAt,
                authorizerId = outcome.proof.authorizerId,
                credentialMethod = outcome.proof.method,
                authNonce = outcome.proof.nonce,
                authProofHex = outcome.proof.hex,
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
        val config = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        // A missing or unparsable config snapshot behaves like an empty authorizer list and blocks
        // the movement.
        val authorizers = config?.cashierAuthorizers.orEmpty()
        if (authorizers.isEmpty()) {
            alert(
                Alert.AlertType.WARNING,
                "Nenhum supervisor sincronizado. Sincronize o terminal com o ERP antes de lancar sangria ou suprimento.",
            )
            return null
        }
        val combo = ComboBox<CashierOfflineAuthorizerEntry>().apply {
            items.addAll(authorizers)
            converter = object : StringConverter<CashierOfflineAuthorizerEntry>() {
                override fun toString(entry: CashierOfflineAuthorizerEntry?): String = entry?.name.orEmpty()

                // Mapping back from text matches by display name, so two authorizers with the same
                // name resolve to the first one.
                override fun fromString(text: String?): CashierOfflineAuthorizerEntry? =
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
        // Cancel yields null, meaning aborted; OK with no supervisor yields a denial, so the
        // caller shows an error instead of silently returning.
        dialog.setResultConverter { button ->
            if (button != ButtonType.OK) return@setResultConverter null
            val entry = combo.value ?: return@setResultConverter CashierOfflineAuthorization.deny("Selecione o supervisor.")
            CashierOfflineAuthorization.authorize(
                entry = entry,
                credential = credField.text.orEmpty(),
                usePin = !passwordRadio.isSelected,
                movementType = movementType,
                amountCanonical = amountCanonical,
                createdAtIso = createdAt,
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
        val methods = offlineClosureMethodLabels()
        val fields = LinkedHashMap<String, TextField>()
        val diffLabels = LinkedHashMap<String, Label>()
        val totalDiffLabel = Label()

        fun refreshPreview() {
            // The difference sum is rebuilt from every field on each keystroke, so edits never
            // accumulate stale values.
            var sum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            for ((key, field) in fields) {
                val raw = field.text?.trim().orEmpty()
                // An empty field counts as zero, matching what the OK result converter returns for
                // the same field.
                val counted = if (raw.isEmpty()) BigDecimal.ZERO else parseMoney(raw).setScale(2, RoundingMode.HALF_UP)
                // A method with no expected value is treated as expected zero, so any counted
                // amount shows entirely as a difference.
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
            // Fields are prefilled with the expected amount, so an untouched method closes with
            // zero difference.
            val tf = TextField(formatMoney(expected)).apply { prefWidth = 72.0 }
            val diffLbl = Label("0,00")
            fields[key] = tf
            diffLabels[key] = diffLbl
            // The listener is added after the field is registered in the map, so refreshPreview
            // sees the field on its first run.
            tf.textProperty().addListener { _, _, _ -> refreshPreview() }

            // Two methods per row: even indexes on the left block, odd on the right one
            val col = if (index % 2 == 0) 0 else 4
            // Row 0 holds the headers, so method rows start at 1; index 0 and 1 share row 1, index
            // 2 and 3 share row 2.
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

        // Total row goes just below the last method row: with 5 methods, (5+1)/2 = 3 rows, so it
        // sits on row 4 and spans all 8 columns of both blocks.
        val previewRow = 1 + (methods.size + 1) / 2
        grid.add(totalDiffLabel, 0, previewRow, 8, 1)
        // Initial pass fills the difference labels and the total before the dialog opens.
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
            // The dialog is capped at 92% of the primary screen height, so the buttons stay
            // reachable on short displays.
            dialogPane.maxHeight = Screen.getPrimary().visualBounds.height * 0.92
            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        }
        dialog.setResultConverter { button ->
            if (button != ButtonType.OK) return@setResultConverter null
            // Returns counted values keyed like offlineClosureMethodLabels, in its order, with
            // every method present.
            fields.mapValues { (_, tf) ->
                val raw = tf.text?.trim().orEmpty()
                if (raw.isEmpty()) BigDecimal.ZERO else parseMoney(raw).setScale(2, RoundingMode.HALF_UP)
            }
        }
        return dialog.showAndWait().orElse(null)
    }
}
