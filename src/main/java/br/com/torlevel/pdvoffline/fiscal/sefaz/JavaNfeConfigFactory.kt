/*
 * Builds the NFC-e library configuration from the fiscal settings and reports every problem as a
 * Result.failure instead of throwing. Checks run in a fixed order: the certificate path is
 * configured, the UF is two letters and maps to a state, and a remembered password exists. Only
 * after all of them pass is the PFX loaded and the schema folder resolved, which may extract or
 * download the XSD files on first use.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateService
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateSettings
import br.com.swconsultoria.certificado.CertificadoService
import br.com.swconsultoria.certificado.exception.CertificadoException
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum
import java.nio.file.Path

object JavaNfeConfigFactory {
    fun build(
        settings: FiscalCertificateSettings,
        fiscalCertificateService: FiscalCertificateService,
        dataDirectory: Path,
    ): Result<ConfiguracoesNfe> {
        if (!settings.isCertificatePathConfigured) {
            return Result.failure(IllegalStateException("Certificado A1 nao configurado."))
        }
        // Trimming and uppercasing let " sp " pass as SP, while a one- or three-letter value fails
        // here before the enum lookup.
        val uf = settings.uf.trim().uppercase()
        if (uf.length != 2) {
            return Result.failure(IllegalStateException("Informe a UF (ex.: SP) na aba Fiscal."))
        }
        val estadoEnum = try {
            EstadosEnum.valueOf(uf)
        } catch (e: IllegalArgumentException) {
            return Result.failure(IllegalStateException("UF invalida para SEFAZ: $uf"))
        }
        // Only a remembered password is used, so when none is stored no certificate load is
        // attempted.
        val password = fiscalCertificateService.readRememberedPassword()
            ?: return Result.failure(
                IllegalStateException("Senha do certificado nao disponivel. Marque 'lembrar senha'."),
            )
        return try {
            val certificado = CertificadoService.certificadoPfx(settings.certificatePath, password)
            // tpAmb 1 = produção; qualquer outro valor = homologação
            val ambiente = if (settings.tpAmb() == 1) {
                AmbienteEnum.PRODUCAO
            } else {
                AmbienteEnum.HOMOLOGACAO
            }
            // An I/O or download error raised while preparing the schemas is caught by the generic
            // catch below and returned as a failure.
            val schemasPath = NfeSchemasDirectory.resolve(dataDirectory).toAbsolutePath().toString()
            val config = ConfiguracoesNfe.criarConfiguracoes(
                estadoEnum,
                ambiente,
                certificado,
                schemasPath,
            )
            config.timeout = 90_000
            config.retry = 3
            config.isValidacaoDocumento = true
            Result.success(config)
        } catch (e: CertificadoException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
