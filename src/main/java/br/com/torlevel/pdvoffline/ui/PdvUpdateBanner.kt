/*
 * A notification strip that starts hidden and tells the user about an app update. It has a
 * stretching bold message, an "Atualizar" button and a "Dispensar" button that pass clicks to
 * PdvUpdateNotifier, and a thin progress bar underneath. showAvailable announces a version,
 * showProgress reports download state and locks the update button, and hideBanner collapses the
 * strip. Visibility and managed flags always change together, so hidden parts take no layout
 * space.
 */
package br.com.torlevel.pdvoffline.ui

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class PdvUpdateBanner : VBox() {
    private val messageLabel: Label
    private val updateButton: Button
    private val dismissButton: Button
    private val progressBar: ProgressBar

    init {
        messageLabel = Label().apply {
            isWrapText = true
            style = "-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#1e3a8a;"
            maxWidth = Double.MAX_VALUE
        }
        // Letting the label take the spare row width keeps both buttons pushed to the right edge.
        HBox.setHgrow(messageLabel, Priority.ALWAYS)
        updateButton = Button("Atualizar").apply {
            style = "-fx-font-size:12px;-fx-font-weight:bold;-fx-background-color:#f59e0b;-fx-text-fill:#1c1917;"
            setOnAction { PdvUpdateNotifier.startDownloadFromUi() }
        }
        dismissButton = Button("Dispensar").apply {
            style = "-fx-font-size:12px;"
            setOnAction { PdvUpdateNotifier.dismissFromUi() }
        }
        progressBar = ProgressBar(0.0).apply {
            maxWidth = Double.MAX_VALUE
            prefHeight = 8.0
            isVisible = false
            isManaged = false
        }
        // With isManaged false as well as isVisible false, the banner takes no space in its parent
        // until one of the show methods runs.
        isVisible = false
        isManaged = false
        spacing = 6.0
        padding = Insets(8.0, 14.0, 8.0, 14.0)
        style = "-fx-background-color:#dbeafe;-fx-border-color:#93c5fd;-fx-border-width:0 0 1 0;"
        children.addAll(
            HBox(10.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(messageLabel, updateButton, dismissButton)
            },
            progressBar,
        )
    }

    fun showAvailable(latestVersion: String) {
        messageLabel.text = "Nova versão $latestVersion disponível"
        updateButton.isDisable = false
        dismissButton.isDisable = false
        // Clears any bar left over from an earlier download, so a new announcement starts with no
        // bar at zero.
        hideProgress()
        isVisible = true
        isManaged = true
    }

    fun hideBanner() {
        isVisible = false
        isManaged = false
        hideProgress()
        // Turns the update button back on after showProgress disabled it; the dismiss button is
        // left as it is.
        updateButton.isDisable = false
    }

    fun showProgress(text: String, progress: Double) {
        messageLabel.text = text
        updateButton.isDisable = true
        progressBar.isVisible = true
        progressBar.isManaged = true
        // A negative value becomes -1.0, which JavaFX shows as an indeterminate animated bar.
        // Other values are clamped, so 1.4 shows as 1.0 (full) and -0.2 shows as indeterminate.
        progressBar.progress = if (progress < 0) -1.0 else progress.coerceIn(0.0, 1.0)
        isVisible = true
        isManaged = true
    }

    private fun hideProgress() {
        progressBar.isVisible = false
        progressBar.isManaged = false
        progressBar.progress = 0.0
    }
}
