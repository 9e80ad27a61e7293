package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.update.PdvOfflineUpdateInstaller
import java.nio.file.Path
import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import kotlin.system.exitProcess
import org.slf4j.Logger

object PdvUpdateInstallFlow {
    /**
     * Após download verificado: abre o instalador e, se confirmado, encerra o PDV para permitir o processo no instalador.
     *
     * Se não conseguir abrir o instalador: não encerra o PDV; oferece abrir a pasta do download para o usuário iniciar a instalação.
     * @param onKeepOpen chamado quando o instalador foi lançado e o usuário preferiu manter o PDV aberto.
     */
    fun afterVerifiedDownload(
        installer: PdvOfflineUpdateInstaller,
        file: Path,
        version: String,
        log: Logger,
        onKeepOpen: () -> Unit,
    ): Boolean {
        val launched = installer.launchInstaller(file)
        if (!launched) {
            // When the launch fails, the PDV stays open and false is returned; onKeepOpen is not
            // called.
            offerOpenFolderFallback(installer, file)
            return false
        }
        val closeConfirm = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "PDV Offline"
            headerText = "Instalador aberto"
            contentText = buildString {
                append("Siga as instruções na janela do instalador (o Windows pode pedir confirmação do UAC).\n")
                append("Para concluir a atualização, o PDV Offline precisa ser fechado.\n\n")
                append("Fechar o PDV Offline agora?")
            }
        }
        val cr = closeConfirm.showAndWait()
        // Closing the dialog without choosing gives an empty result, which counts the same as
        // Cancel and keeps the PDV open.
        if (cr.isPresent && cr.get() == ButtonType.OK) {
            log.info("Encerrando PDV Offline para concluir atualizacao para {}", version)
            // Platform.exit alone would leave the process running if other non-daemon threads
            // exist; exitProcess ends it so the installer can replace the files.
            Platform.exit()
            exitProcess(0)
        }
        onKeepOpen()
        return true
    }

    private fun offerOpenFolderFallback(installer: PdvOfflineUpdateInstaller, file: Path) {
        val openFolder = ButtonType("Abrir pasta")
        val dialog = Alert(Alert.AlertType.WARNING).apply {
            title = "PDV Offline — Atualização"
            headerText = "Não foi possível abrir o instalador automaticamente"
            contentText = buildString {
                append("O arquivo está em:\n")
                append(file.toString())
                append("\n\n")
                append("Se o Windows, o antivírus ou uma política bloquearam a abertura, use Abrir pasta e execute o instalador.")
            }
            // Replacing the default buttons leaves only Abrir pasta and OK, so only Abrir pasta
            // triggers openContainingFolder.
            buttonTypes.setAll(openFolder, ButtonType.OK)
        }
        val chosen = dialog.showAndWait()
        if (chosen.isPresent && chosen.get() == openFolder) {
            if (!installer.openContainingFolder(file)) {
                Alert(
                    Alert.AlertType.WARNING,
                    "Não foi possível abrir a pasta:\n${file.parent ?: file}",
                ).apply {
                    title = "PDV Offline — Atualização"
                    headerText = null
                    showAndWait()
                }
            }
        }
    }
}
