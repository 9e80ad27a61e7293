/*
 * Immutable snapshot of sync progress for display: the current phase text, progress state, last
 * cycle summary and error, the polling interval, and counts of pending contingency items, pending
 * events and recent errors. The last four fields have defaults, so callers may leave them out.
 */
package br.com.torlevel.pdvoffline.ui

data class SyncUiSnapshot(
    val busy: Boolean,
    val phaseTitle: String,
    val phaseDetail: String,
    val progressIndeterminate: Boolean,
    val progress: Double,
    val lastCycleSummary: String,
    val lastError: String?,
    val intervalMs: Long,
    val cycleEndedAtEpochMs: Long,
    val contingenciaPendingCount: Int = 0,
    val authState: String = "auth_ok",
    val pendingEventsCount: Int = 0,
    val recentErrorsCount: Int = 0,
) {
    companion object {
        /**
         * Idle starting state with no busy flag, zero progress and no error. The caller supplies
         * only the interval, and cycleEndedAtEpochMs stays 0 until a cycle ends.
         */
        fun initial(intervalMs: Long) =
            SyncUiSnapshot(
                busy = false,
                phaseTitle = "Aguardando",
                phaseDetail = "O motor de sincronizacao vai iniciar em instantes.",
                progressIndeterminate = false,
                progress = 0.0,
                lastCycleSummary = "Nenhum ciclo concluido ainda.",
                lastError = null,
                intervalMs = intervalMs,
                cycleEndedAtEpochMs = 0L,
                contingenciaPendingCount = 0,
                authState = "auth_ok",
                pendingEventsCount = 0,
                recentErrorsCount = 0,
            )
    }
}
