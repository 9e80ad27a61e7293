/*
 * Starts the offline point-of-sale desktop app by choosing a data directory, pointing logging at
 * it, checking the Java runtime and JavaFX rendering setup, and refusing headless sessions. It
 * then builds the local store and service, initializes the shared app context, moves any legacy
 * fiscal certificate, optionally seeds demo data, and launches the JavaFX application. Whether the
 * run is packaged is decided in three places by whether the jpackage.app-path property is
 * non-blank.
 */
package br.com.torlevel.pdvoffline

import br.com.torlevel.pdvoffline.auth.normalizeErpBaseUrl
import br.com.torlevel.pdvoffline.bootstrap.RuntimeChecker
import br.com.torlevel.pdvoffline.bootstrap.RuntimeUpdater
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.fiscal.CertificateMigrationResult
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import br.com.torlevel.pdvoffline.ui.PdvOfflineFxApp
import br.com.torlevel.pdvoffline.ui.TerminalIdentity
import java.awt.GraphicsEnvironment
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import javafx.application.Application
import kotlin.system.exitProcess
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun main() {
    val dataDirectory = resolveDataDirectory()
    val desktopLogDir = dataDirectory.toAbsolutePath().normalize().toString()
    // Set before the first logger is obtained below, so a logging configuration that reads this
    // property can resolve it.
    System.setProperty("pdv.offline.log.dir", desktopLogDir)
    // A failure here is swallowed and startup continues; LocalStore later receives the same path.
    try {
        Files.createDirectories(dataDirectory)
    } catch (_: Exception) {
        // ignored
    }
    val log = LoggerFactory.getLogger("PdvOfflineMain")

    val runtimeChecker = RuntimeChecker(minimumJavaMajor = MINIMUM_JAVA_MAJOR)
    val runtimeUpdater = RuntimeUpdater()
    val runtimeEvaluation = runtimeChecker.checkCurrentRuntime()
    // Blank or absent counts as not packaged; packaged runs never reach the update message, even
    // with an incompatible runtime.
    val jpackageRuntime = System.getProperty("jpackage.app-path")?.trim().orEmpty().isNotEmpty()
    if (!jpackageRuntime && !runtimeEvaluation.isCompatible) {
        runtimeUpdater.enforceUpdateMessage(
            detectedVersion = runtimeEvaluation.detectedVersion,
            minimumJavaMajor = MINIMUM_JAVA_MAJOR,
        )
    }
    if (jpackageRuntime) {
        log.info(
            "Execucao empacotada (jpackage). java.version={}, major={}, dataDir={}",
            runtimeEvaluation.detectedVersion,
            runtimeEvaluation.detectedMajor,
            dataDirectory.toAbsolutePath(),
        )
    } else {
        log.info(
            "Java compativel detectado. version={}, major={}",
            runtimeEvaluation.detectedVersion,
            runtimeEvaluation.detectedMajor,
        )
    }
    configureJavaFxRenderPipeline(log)

    // Only logs; it does not stop the process, and it applies to threads that have no handler of
    // their own.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        log.error("Excecao nao tratada na thread {}: {}", t.name, e.message, e)
    }

    // Checked before any store or context exists, so a headless start leaves no local state behind
    // and exits with code 1.
    if (GraphicsEnvironment.isHeadless()) {
        log.error(
            "Ambiente headless detectado antes do JavaFX. Encerrando. Execute o PDV em uma sessao com interface grafica.",
        )
        exitProcess(1)
    }

    val store = LocalStore(dataDirectory)
    val service = PosOfflineService(store)
    // The environment variable overrides the default, and both pass through the same
    // normalization.
    val erpBaseUrl =
        normalizeErpBaseUrl(System.getenv("ERP_SYNC_BASE_URL") ?: DEFAULT_ERP_BASE_URL)
    val terminalId =
        TerminalIdentity.resolve(System.getenv("PDV_TERMINAL_ID"), store)
    // Must run before fiscalCertificateService is read below.
    PdvOfflineAppContext.init(store, service, erpBaseUrl, terminalId)

    // Move eventuais certificados fiscais legados da pasta de instalacao para o
    // diretorio de dados locais, para que sobrevivam a updates do aplicativo.
    when (val migration = PdvOfflineAppContext.fiscalCertificateService
        .migrateCertificateOutOfInstallDirIfNeeded(resolveInstallDirectory())) {
        is CertificateMigrationResult.Migrated ->
            log.info(
                "Certificado fiscal migrado da pasta de instalacao para dados locais (sobrevive a updates): {} -> {}",
                migration.oldPath,
                migration.newPath,
            )
        is CertificateMigrationResult.Failed ->
            log.warn("Falha ao migrar certificado fiscal fora da pasta de instalacao: {}", migration.reason)
        CertificateMigrationResult.NotNeeded -> Unit
    }

    // Only the exact value "1" enables this; every such start creates another sale, cancels it and
    // creates a quotation.
    if (System.getenv("PDV_DEMO_BOOTSTRAP") == "1") {
        val sale =
            service.createSale(
                Sale(
                    customerId = "cliente-123",
                    warehouseId = store.getSyncMeta(PdvOfflineAppContext.META_PDV_WAREHOUSE_ID)?.ifBlank { null } ?: "1",
                    items = listOf(SaleItem("produto-1", "Produto Exemplo", BigDecimal.ONE, BigDecimal("100.00"))),
                    payments = listOf(PaymentLine("PIX", BigDecimal("100.00"))),
                ),
            )
        service.cancelSale(sale.id, "Cancelamento de teste")
        service.createQuotation(
            Quotation(
                customerId = "cliente-123",
                warehouseId = sale.warehouseId,
                items = sale.items,
                note = "Orcamento sem documento fiscal",
            ),
        )
        log.info("Bootstrap de demonstracao PDV_DEMO_BOOTSTRAP=1 executado.")
    }

    log.info(
        "PDV Offline: abrindo login (JavaFX). Arquivo de log: {}",
        dataDirectory.resolve("pdv-offline.log").toAbsolutePath(),
    )
    // Blocks until the JavaFX application exits.
    Application.launch(PdvOfflineFxApp::class.java)
}

/**
 * An explicit -Dprism.order always wins; otherwise PDV_PRISM_ORDER is used trimmed, so " es2 "
 * becomes "es2", and a blank or missing value gives "sw". It must run before launch for the
 * property to take effect.
 */
private fun configureJavaFxRenderPipeline(log: Logger) {
    val current = System.getProperty("prism.order")?.trim().orEmpty()
    if (current.isNotEmpty()) {
        log.info("JavaFX prism.order ja definido: {}", current)
        return
    }

    val forced = System.getenv("PDV_PRISM_ORDER")?.trim().orEmpty().ifBlank { "sw" }
    System.setProperty("prism.order", forced)
    log.info("JavaFX prism.order aplicado: {}", forced)
}

internal const val MINIMUM_JAVA_MAJOR = 21
const val DEFAULT_ERP_BASE_URL = "https://erp.vendor.example"

/**
 * An unpackaged run uses a relative "data" folder under the working directory. A packaged run uses
 * LOCALAPPDATA when set, else user.home (or "." if that is absent), plus the app folder and
 * "data".
 */
private fun resolveDataDirectory(): Path {
    val jpackageMode = System.getProperty("jpackage.app-path")?.trim().orEmpty().isNotEmpty()
    if (!jpackageMode) {
        return Path.of("data")
    }

    val localAppData = System.getenv("LOCALAPPDATA")?.trim().orEmpty()
    val baseDir =
        if (localAppData.isNotEmpty()) {
            Path.of(localAppData, "AcmePDVOffline")
        } else {
            Path.of(System.getProperty("user.home", "."), "AcmePDVOffline")
        }
    return baseDir.resolve("data")
}

// Diretorio de instalacao do aplicativo. Em modo jpackage, jpackage.app-path
// aponta para o executavel; retorna null quando a propriedade nao existe.
private fun resolveInstallDirectory(): Path? {
    val jpackageApp = System.getProperty("jpackage.app-path")?.trim().orEmpty()
    if (jpackageApp.isEmpty()) {
        return null
    }
    // An unparsable path yields null, and so does an executable at a filesystem root, whose parent
    // is null.
    return try {
        Path.of(jpackageApp).toAbsolutePath().normalize().parent
    } catch (_: Exception) {
        null
    }
}
