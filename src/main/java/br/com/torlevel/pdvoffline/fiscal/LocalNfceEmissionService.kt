/*
 * Emits the NFC-e for a POS sale either by handing the whole emission to the ERP, or locally. The
 * local path validates the fiscal settings and certificate, then reserves a number lease from the
 * ERP and waits for the sale to be imported. The ERP then prepares unsigned XML, the terminal
 * signs it, and the XML is transmitted through the PC authorizer, with optional server fallback.
 * After the lease is reserved, each failure path either releases the lease or hands the NFC-e to
 * offline contingency. Successful paths save a snapshot in the app-wide local store, record the
 * last emission and return a payload patch for the sale.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceLocalSefazTransmission
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceLocalTransmissionResult
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceSefazAuthorizer
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazNfceAuthorizationClient
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazTransmissionPolicies
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.sync.EmitNfceForPosResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.LocalNfcePrepareResult
import br.com.torlevel.pdvoffline.sync.NfceOfflineContingencyResult
import br.com.torlevel.pdvoffline.sync.NfceReserveResult
import br.com.torlevel.pdvoffline.sync.SyncEngine
import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext

import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant

import org.slf4j.LoggerFactory

/**
 * Emissao de venda: NFC-e local, ou fallback server SEFAZ quando permitido.
 */
class LocalNfceEmissionService(
    private val fiscalCertificateService: FiscalCertificateService,
    private val sefazAuthorizer: NfceSefazAuthorizer? = null,
    private val dataDirectory: Path? = null,
    private val emissionStore: FiscalLastEmissionStore? = null,
) {
    private val log = LoggerFactory.getLogger(LocalNfceEmissionService::class.java)

    /**
     * Delegates everything to the ERP with a lease the caller already holds; no certificate check,
     * snapshot or emission record happens on this path.
     */
    fun emitViaServerImmediate(
        client: ErpSyncClient,
        terminalId: String,
        leaseId: String,
        salePayload: OfflineSalePayloadV1,
    ): EmitNfceForPosResult = client.emitNfceImmediate(terminalId, leaseId, salePayload)

    /**
     * Ordered pipeline: local config checks, then certificate validation, number reservation,
     * import wait, prepare, sign, transmit and confirm. Checks before the reservation return
     * without touching the ERP, so they need no lease release.
     */
    fun emitLocalWithTerminalCertificate(
        client: ErpSyncClient,
        syncEngine: SyncEngine,
        terminalId: String,
        offlineSaleId: String,
        eventId: String,
        salePayload: OfflineSalePayloadV1,
    ): LocalNfceEmissionOutcome {
        // The provider is resolved before the settings checks, so a missing provider wins over the
        // more specific messages below.
        val provider = fiscalCertificateService.providerForActiveSettings()
            ?: return LocalNfceEmissionOutcome.Failure("Configure o certificado A1 na aba Fiscal (arquivo .pfx e senha).")
        val settings = fiscalCertificateService.loadSettings()
        if (!settings.isCertificatePathConfigured) return LocalNfceEmissionOutcome.Failure("Configure o arquivo .pfx na aba Fiscal.")
        if (settings.uf.isBlank()) return LocalNfceEmissionOutcome.Failure("Informe a UF do emitente na aba Fiscal.")
        if (!settings.isCscConfigured) return LocalNfceEmissionOutcome.Failure("Configure CSC (ID e codigo) na aba Fiscal para NFC-e local.")

        // An injected directory or authorizer takes precedence; otherwise a new authorization
        // client is built on each call over the global local store's data directory.
        val dataDir = dataDirectory ?: PdvOfflineAppContext.localStore.dataDirectory
        val authorizer = sefazAuthorizer ?: SefazNfceAuthorizationClient(fiscalCertificateService, dataDir)
        // A missing remembered password becomes an empty char array, which is passed to
        // certificate validation as an empty password.
        val pwd = fiscalCertificateService.readRememberedPassword()?.toCharArray() ?: CharArray(0)
        val status = fiscalCertificateService.validateAndDescribe(Paths.get(settings.certificatePath), pwd)
        // Zeroes the password chars right after validation so the array does not keep the secret
        // for the rest of the emission.
        pwd.fill('\u0000')
        // Falls back to a generic message when the status carries no error text.
        if (!status.isValid) return LocalNfceEmissionOutcome.Failure(status.errorMessage ?: "Certificado invalido ou expirado.")

        // Everything below this point holds a lease, so every failure branch must release it with
        // a short reason before returning.
        return when (val reserve = client.reserveNfceNextNumber(terminalId, offlineSaleId, eventId)) {
            is NfceReserveResult.Failure -> LocalNfceEmissionOutcome.Failure(reserve.reason)
            is NfceReserveResult.Success -> {
                val leaseId = reserve.leaseId
                // Blocks until the ERP reports the imported POS id for this event or the wait
                // ends. There are two outcomes to handle: an explicit import failure, and no id
                // yet.
                val importWait = NfceSaleImportWait.waitForImportedPosId(client, syncEngine, eventId)
                if (importWait.importFailed) {
                    client.releaseNfceLease(leaseId, "importacao falhou")
                    return LocalNfceEmissionOutcome.Failure(importWait.importError ?: "Importacao da venda falhou no ERP.")
                }
                val importedPosId = importWait.importedPosId
                // A non-positive id means the sale is not yet known to the ERP. The lease is
                // released and the message tells the operator to re-emit from the history.
                if (importedPosId <= 0) {
                    client.releaseNfceLease(leaseId, "pos nao importado")
                    return LocalNfceEmissionOutcome.Failure(
                        "Venda ainda nao importada no ERP. O cupom provisorio ja foi impresso; aguarde a sincronizacao e emita novamente pelo historico.",
                    )
                }
                // The prepare step yields the unsigned XML plus the nfceId, access key, number and
                // series used by every later step.
                when (val prep = client.prepareNfceLocalSign(terminalId, leaseId, importedPosId)) {
                    is LocalNfcePrepareResult.Failure -> {
                        client.releaseNfceLease(leaseId, "prepare falhou")
                        LocalNfceEmissionOutcome.Failure(prep.reason)
                    }
                    is LocalNfcePrepareResult.Success -> {
                        // Signing returns a Result rather than throwing. Its exception message, or
                        // a generic text, becomes the failure reason.
                        val signed = NfceXmlSigner.signInfNFe(prep.unsignedXml, provider)
                        if (signed.isFailure) {
                            client.releaseNfceLease(leaseId, "assinatura falhou")
                            return LocalNfceEmissionOutcome.Failure(signed.exceptionOrNull()?.message ?: "Falha ao assinar XML")
                        }
                        val signedXml = signed.getOrThrow()
                        // There are three outcomes. On the PC path, the access key from the
                        // authorizer is used unless blank, in which case the prepared key is used.
                        // The server callback is only passed in; whether it runs depends on
                        // allowServerSefazFallback.
                        when (
                            val tx = NfceLocalSefazTransmission.transmit(
                                signedXml = signedXml,
                                settings = settings,
                                pcAuthorizer = authorizer,
                                serverTransmit = {
                                    client.transmitSignedNfce(prep.nfceId, signedXml, leaseId)
                                },
                                allowServerFallback = settings.allowServerSefazFallback,
                            )
                        ) {
                            is NfceLocalTransmissionResult.Failure -> {
                                // Contingency is tried before the lease is released. If it
                                // succeeds, the method returns early with the lease still held. A
                                // null result falls through to the plain failure path.
                                tryMarkOfflineContingency(
                                    client = client,
                                    prep = prep,
                                    leaseId = leaseId,
                                    importedPosId = importedPosId,
                                    offlineSaleId = offlineSaleId,
                                    eventId = eventId,
                                    salePayload = salePayload,
                                    reason = tx.reason,
                                )?.let { return it }
                                client.releaseNfceLease(leaseId, "sefaz falhou")
                                // Only this failure branch writes an emission record, with channel
                                // "failed" and contingencyPending false.
                                recordEmission(
                                    success = false,
                                    channel = "failed",
                                    offlineSaleId = offlineSaleId,
                                    posId = importedPosId,
                                    nfceId = prep.nfceId,
                                    chave = prep.chaveAcesso,
                                    message = tx.reason,
                                    contingencyPending = false,
                                )
                                LocalNfceEmissionOutcome.Failure(tx.reason)
                            }
                            is NfceLocalTransmissionResult.FromPc -> buildSuccess(
                                client = client,
                                prep = prep,
                                leaseId = leaseId,
                                eventId = eventId,
                                offlineSaleId = offlineSaleId,
                                importedPosId = importedPosId,
                                salePayload = salePayload,
                                autorizada = tx.auth.autorizada,
                                protocolo = tx.auth.protocolo,
                                chave = tx.auth.chaveAcesso.ifBlank { prep.chaveAcesso },
                                channel = NfceTransmissionChannel.PC,
                                confirmCStat = tx.auth.cStat,
                                confirmMessage = tx.auth.message,
                            )
                            is NfceLocalTransmissionResult.FromServerFallback -> {
                                // The server answered but did not authorize, so the lease is
                                // released. Unlike the PC failure branch, no emission record is
                                // written here.
                                if (!tx.transmit.autorizada) {
                                    client.releaseNfceLease(leaseId, "sefaz servidor falhou")
                                    return LocalNfceEmissionOutcome.Failure(
                                        tx.transmit.message ?: "NFC-e nao autorizada no servidor.",
                                    )
                                }
                                // The PC failure reason is only logged; the outcome and the ERP
                                // confirmation carry the server's message instead.
                                log.info(
                                    "NFC-e via fallback servidor sale={} (PC: {})",
                                    offlineSaleId,
                                    tx.pcFailureReason,
                                )
                                // Server authorization is reported to the ERP with a fixed cStat
                                // of "100" and autorizada=true. The key falls back to the prepared
                                // key when the server's key is null or blank.
                                buildSuccess(
                                    client = client,
                                    prep = prep,
                                    leaseId = leaseId,
                                    eventId = eventId,
                                    offlineSaleId = offlineSaleId,
                                    importedPosId = importedPosId,
                                    salePayload = salePayload,
                                    autorizada = true,
                                    protocolo = tx.transmit.protocolo.orEmpty(),
                                    chave = tx.transmit.chaveAcesso?.takeIf { it.isNotBlank() }
                                        ?: prep.chaveAcesso,
                                    channel = NfceTransmissionChannel.SERVER_FALLBACK,
                                    confirmCStat = "100",
                                    confirmMessage = tx.transmit.message ?: "Autorizada via servidor",
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the authorization to the ERP, builds and stores the local snapshot, records the
     * emission and builds the sale payload patch. In the shown code it is called only with the PC
     * or SERVER_FALLBACK channel.
     */
    private fun buildSuccess(
        client: ErpSyncClient,
        prep: LocalNfcePrepareResult.Success,
        leaseId: String,
        eventId: String,
        offlineSaleId: String,
        importedPosId: Int,
        salePayload: OfflineSalePayloadV1,
        autorizada: Boolean,
        protocolo: String,
        chave: String,
        channel: NfceTransmissionChannel,
        confirmCStat: String,
        confirmMessage: String,
    ): LocalNfceEmissionOutcome.Success {
        // Both confirm calls send the same fields. Only the message differs: the server fallback
        // path prefixes it with "Fallback servidor: ".
        val confirm = if (channel == NfceTransmissionChannel.PC) {
            client.confirmNfceLocalAuthorization(
                posId = importedPosId,
                nfceId = prep.nfceId,
                leaseId = leaseId,
                autorizada = autorizada,
                protocolo = protocolo,
                chaveAcesso = chave,
                mensagem = confirmMessage,
                cStat = confirmCStat,
            )
        } else {
            client.confirmNfceLocalAuthorization(
                posId = importedPosId,
                nfceId = prep.nfceId,
                leaseId = leaseId,
                autorizada = autorizada,
                protocolo = protocolo,
                chaveAcesso = chave,
                mensagem = "Fallback servidor: $confirmMessage",
                cStat = confirmCStat,
            )
        }
        // A failed confirmation is only logged. The emission still counts as a success, and the
        // snapshot is stored with empty QR code and DANFE URLs, because the confirm result's null
        // URLs become "".
        if (!confirm.ok) {
            log.warn("Confirm ERP apos emissao falhou: {}", confirm.reason)
        }
        // IBS/CBS totals are read from the unsigned XML; if none are found, the snapshot gets an
        // empty compact string.
        val ibscbs = IbscbsTotais.fromXml(prep.unsignedXml)
        val snap = NfceLocalSnapshot(
            eventId = eventId,
            importedPosId = importedPosId,
            nfceId = prep.nfceId,
            chaveAcesso = chave,
            numero = prep.nfceNumero.toString(),
            serie = prep.nfceSerie,
            protocolo = protocolo,
            qrcodeUrl = confirm.qrcodeUrl.orEmpty(),
            danfcePdfUrl = confirm.danfcePdfUrl.orEmpty(),
            ibscbsTotais = ibscbs?.toCompact().orEmpty(),
        )
        // The snapshot goes to the global local store, not to the injected dataDirectory.
        PdvOfflineAppContext.localStore.upsertNfceSnapshot(snap)
        log.info("NFC-e local channel={} sale={} pos={} nfce={}", channel, offlineSaleId, importedPosId, prep.nfceId)
        recordEmission(
            success = true,
            channel = when (channel) {
                NfceTransmissionChannel.PC -> "pc"
                NfceTransmissionChannel.SERVER_FALLBACK -> "server_fallback"
                // This branch keeps the when exhaustive. Contingency emissions are recorded by
                // tryMarkOfflineContingency, not here.
                NfceTransmissionChannel.CONTINGENCY_PENDING -> "contingency_pending"
            },
            offlineSaleId = offlineSaleId,
            posId = importedPosId,
            nfceId = prep.nfceId,
            chave = chave,
            protocolo = protocolo,
            message = confirmMessage,
        )
        // The returned payload clears nfceEmitirAutomatico and keeps the lease id, key and NFC-e id,
        // so the sale is not emitted again.
        return LocalNfceEmissionOutcome.Success(
            snapshot = snap,
            posId = importedPosId,
            payloadPatch = salePayload.copy(
                nfceEmitirAutomatico = false,
                nfceLeaseId = leaseId,
                nfceAutorizadaLocal = autorizada,
                nfceChaveAcesso = chave,
                nfceId = prep.nfceId.toLong(),
            ),
            transmissionChannel = channel,
            contingencyPending = channel == NfceTransmissionChannel.CONTINGENCY_PENDING,
        )
    }

    /**
     * Returns null whenever contingency does not apply: the reason fails the server-fallback
     * policy, there is no cached PDV config, the config forbids contingency, or the ERP rejects
     * the marking. Null tells the caller to continue with the failure path.
     */
    private fun tryMarkOfflineContingency(
        client: ErpSyncClient,
        prep: LocalNfcePrepareResult.Success,
        leaseId: String,
        importedPosId: Int,
        offlineSaleId: String,
        eventId: String,
        salePayload: OfflineSalePayloadV1,
        reason: String,
    ): LocalNfceEmissionOutcome.Success? {
        // The same policy that decides server fallback also decides whether a failure reason is
        // eligible for contingency.
        if (!SefazTransmissionPolicies.shouldTryServerFallback(reason)) {
            return null
        }
        val pdvConfig = cachedPdvConfig() ?: return null
        if (!pdvConfig.contingenciaPermitida()) return null
        return when (val r = client.markNfceOfflineContingency(importedPosId, prep.nfceId, leaseId, reason)) {
            is NfceOfflineContingencyResult.Success -> {
                // A blank key from the ERP falls back to the key from the prepare step.
                val chave = r.chaveAcesso.ifBlank { prep.chaveAcesso }
                // The snapshot has no protocol, QR code or DANFE URL yet, and ibscbsTotais is left
                // at its default, unlike the snapshot built in buildSuccess.
                val snap = NfceLocalSnapshot(
                    eventId = eventId,
                    importedPosId = importedPosId,
                    nfceId = prep.nfceId,
                    chaveAcesso = chave,
                    numero = prep.nfceNumero.toString(),
                    serie = prep.nfceSerie,
                    protocolo = "",
                    qrcodeUrl = "",
                    danfcePdfUrl = "",
                )
                PdvOfflineAppContext.localStore.upsertNfceSnapshot(snap)
                recordEmission(
                    success = true,
                    channel = "contingency_pending",
                    offlineSaleId = offlineSaleId,
                    posId = importedPosId,
                    nfceId = prep.nfceId,
                    chave = chave,
                    message = r.message ?: "Contingencia offline",
                    contingencyPending = true,
                )
                // Reported as a success, so automatic emission is switched off for the sale.
                // nfceAutorizadaLocal stays false and contingencyPending is true.
                LocalNfceEmissionOutcome.Success(
                    snapshot = snap,
                    posId = importedPosId,
                    payloadPatch = salePayload.copy(
                        nfceEmitirAutomatico = false,
                        nfceLeaseId = leaseId,
                        nfceAutorizadaLocal = false,
                        nfceChaveAcesso = chave,
                        nfceId = prep.nfceId.toLong(),
                    ),
                    transmissionChannel = NfceTransmissionChannel.CONTINGENCY_PENDING,
                    contingencyPending = true,
                )
            }
            is NfceOfflineContingencyResult.Failure -> null
        }
    }

    /**
     * Returns null before touching the store if it was never initialized. Otherwise it parses the
     * "pdv_config_snapshot" sync-meta value with fromJsonOrNull.
     */
    private fun cachedPdvConfig(): PdvConfigSnapshot? {
        if (!PdvOfflineAppContext.isLocalStoreInitialized) return null
        return PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))
    }

    /**
     * Silently does nothing when no store is injected and the local store is not initialized.
     */
    private fun recordEmission(
        success: Boolean,
        channel: String,
        offlineSaleId: String,
        posId: Int,
        nfceId: Int,
        chave: String = "",
        protocolo: String = "",
        message: String = "",
        contingencyPending: Boolean = false,
    ) {
        // Resolution order: the injected store first, then the app-context store, but only if the
        // local store is initialized, else return.
        val store = emissionStore ?: if (PdvOfflineAppContext.isLocalStoreInitialized) {
            PdvOfflineAppContext.fiscalLastEmissionStore
        } else {
            null
        } ?: return
        val entry = FiscalLastEmissionEntry(
            atIso = Instant.now().toString(),
            success = success,
            channel = channel,
            offlineSaleId = offlineSaleId,
            posId = posId,
            nfceId = nfceId,
            chaveAcesso = chave,
            protocolo = protocolo,
            message = message.take(300),
            contingencyPending = contingencyPending,
        )
        // The entry is stored before listeners are notified, so anything reacting to the
        // notification can already read it from the store.
        store.record(entry)
        PdvOfflineAppContext.notifyFiscalEmissionRecorded(entry)
    }
}
