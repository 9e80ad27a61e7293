package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.json.Json

private const val META_CASH_REFUNDS = "cash.refunds"

private const val META_CASH_CANCELLATIONS = "cash.cancellations"

private const val META_OFFLINE_SALE_SEQ = "offline_sale_seq"

private const val OUTBOX_STATUS_LOCAL_PENDING = "local_pending"

private const val OUTBOX_STATUS_SERVER_RECEIVED = "server_received"

private const val OUTBOX_STATUS_IMPORTED = "imported"

private const val OUTBOX_STATUS_FAILED = "failed"

private const val CATALOG_FILTER_SCAN_CAP = 4000

private const val META_WORKSPACE_HAS_REPRESENTADAS = "workspace_has_representadas"

/**
 * Unknown keys are skipped, so stock JSON carrying fields this class does not model still decodes
 * instead of throwing.
 */
private val catalogStockJson =
    Json { ignoreUnknownKeys = true }
