/*
 * Sends a signed NFC-e XML to SEFAZ through the swconsultoria Nfe library and turns the reply into
 * a SefazNfceAuthorizationResult. authorizeSignedXml checks the input and the CSC settings, then
 * builds a library configuration with JavaNfeConfigFactory. It wraps the XML in a send envelope
 * and submits it. parseAuthorization either reads the protocol straight from a synchronous reply
 * or polls the receipt of an asynchronous one. outcomeFromProt then maps the protocol fields to
 * Success or Failure. Exceptions from the library are caught and returned as Failure rather than
 * thrown to the caller.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateService
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateSettings
import br.com.swconsultoria.nfe.Nfe
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum
import br.com.swconsultoria.nfe.dom.enuns.StatusEnum
import br.com.swconsultoria.nfe.exception.NfeException
import br.com.swconsultoria.nfe.schema_4.consReciNFe.TRetConsReciNFe
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe
import br.com.swconsultoria.nfe.util.RetornoUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Path

/**
 * The certificate service and data directory are used only to build the library configuration on
 * each call.
 */
class SefazNfceAuthorizationClient(
    private val fiscalCertificateService: FiscalCertificateService,
    private val dataDirectory: Path
) : NfceSefazAuthorizer {

    private val log: Logger = LoggerFactory.getLogger(SefazNfceAuthorizationClient::class.java)

    override fun authorizeSignedXml(
        signedXml: String,
        settings: FiscalCertificateSettings
    ): SefazNfceAuthorizationResult {
        val xml = signedXml.trim()
        // Checked on the trimmed text before any certificate or network work, so empty or
        // whitespace-only input is rejected here.
        if (xml.length < 200) {
            return SefazNfceAuthorizationResult.Failure("XML assinado invalido ou vazio.")
        }
        if (!settings.isCscConfigured) {
            return SefazNfceAuthorizationResult.Failure(
                "Configure CSC (ID e token) na aba Fiscal para emissao NFC-e local."
            )
        }

        val configResult = JavaNfeConfigFactory.build(
            settings = settings,
            fiscalCertificateService = fiscalCertificateService,
            dataDirectory = dataDirectory
        )
        // The return inside getOrElse leaves authorizeSignedXml with a Failure, falling back to a
        // fixed text when the exception has no message.
        val config = configResult.getOrElse { error: Throwable ->
            return SefazNfceAuthorizationResult.Failure(
                error.message ?: "Falha ao preparar certificado SEFAZ."
            )
        }

        return try {
            val enviNFe = SignedNfceXmlEnvelope.wrap(signedXml)
            val retorno = Nfe.enviarNfe(config, enviNFe, DocumentoEnum.NFCE)
            // A null reply makes !! throw NullPointerException, which the generic Exception branch
            // turns into a Failure.
            parseAuthorization(config, enviNFe, retorno!!)
        } catch (ex: NfeException) {
            // Library errors are logged with their message only, while any other exception is
            // logged with its stack trace.
            log.warn("SEFAZ NFC-e rejeitou ou falhou: {}", ex.message)
            SefazNfceAuthorizationResult.Failure(ex.message ?: "Erro SEFAZ")
        } catch (ex: Exception) {
            log.error("Erro inesperado na autorizacao SEFAZ local", ex)
            SefazNfceAuthorizationResult.Failure(ex.message ?: ex.javaClass.simpleName)
        }
    }

    private fun parseAuthorization(
        config: ConfiguracoesNfe,
        enviNFe: TEnviNFe,
        retorno: TRetEnviNFe
    ): SefazNfceAuthorizationResult {
        // An asynchronous reply carries only a receipt number, so the protocol must be fetched
        // with consultaRecibo.
        if (RetornoUtil.isRetornoAssincrono(retorno)) {
            val recibo = retorno.infRec?.nRec
                ?: return SefazNfceAuthorizationResult.Failure("SEFAZ retornou assincrono sem recibo.")
            var consulta: TRetConsReciNFe? = null
            // Poll the receipt while the batch is still being processed
            for (tentativa in 0 until 20) {
                consulta = Nfe.consultaRecibo(config, recibo, DocumentoEnum.NFCE)
                // Polling stops at the first status other than batch-in-processing. The loop makes
                // at most 20 queries and sleeps 1.5 s after each processing reply, so it can block
                // the calling thread for up to 30 s.
                if (consulta.cStat != StatusEnum.LOTE_EM_PROCESSAMENTO.codigo) {
                    break
                }
                Thread.sleep(1500L)
            }
            val protocolo = consulta
                ?: return SefazNfceAuthorizationResult.Failure("Sem resposta do recibo SEFAZ.")
            // Even if the last reply still shows processing, it goes to library validation, which
            // may throw into authorizeSignedXml's catch blocks.
            RetornoUtil.validaAssincrono(protocolo)
            // Only the first protocol in the receipt reply is read.
            val infProt = protocolo.protNFe?.firstOrNull()?.infProt
                ?: return SefazNfceAuthorizationResult.Failure("Protocolo SEFAZ ausente no retorno assincrono.")
            return outcomeFromProt(infProt.cStat, infProt.xMotivo, infProt.nProt, infProt.chNFe)
        }

        RetornoUtil.validaSincrono(retorno)
        val infProt = retorno.protNFe?.infProt
            ?: return SefazNfceAuthorizationResult.Failure("Protocolo SEFAZ ausente.")
        return outcomeFromProt(infProt.cStat, infProt.xMotivo, infProt.nProt, infProt.chNFe)
    }

    private fun outcomeFromProt(
        cStat: String?,
        xMotivo: String?,
        nProt: String?,
        chNFe: String?
    ): SefazNfceAuthorizationResult {
        val code = cStat.orEmpty()
        // Any code outside AUTORIZADA_CSTATS becomes a Failure, even when a protocol number is
        // present.
        val autorizada = code in AUTORIZADA_CSTATS
        // Keeps only the digits of the key, so "NFe123" becomes "123".
        val chave = chNFe?.filter { it.isDigit() }.orEmpty().ifBlank {
            Regex("\\d{44}").find(chNFe.orEmpty())?.value.orEmpty()
        }
        // For code "X" and reason "Y", the message is "X - Y". With no reason it is just "X".
        val message = buildString {
            append(code)
            if (!xMotivo.isNullOrBlank()) {
                append(" - ")
                append(xMotivo)
            }
        }
        return if (autorizada) {
            // Success always reports autorizada = true. protocolo is empty when nProt is missing.
            SefazNfceAuthorizationResult.Success(
                autorizada = true,
                protocolo = nProt.orEmpty(),
                chaveAcesso = chave,
                cStat = code,
                message = message.ifBlank { "Autorizada" }
            )
        } else {
            SefazNfceAuthorizationResult.Failure(
                message.ifBlank { "NFC-e nao autorizada (cStat $code)" }
            )
        }
    }

    companion object {
        /**
         * Holds the library's authorized status code plus "150". These are the only codes accepted
         * as an authorization.
         */
        private val AUTORIZADA_CSTATS = setOf(
            StatusEnum.AUTORIZADO.codigo,
            "150"
        )
    }
}
