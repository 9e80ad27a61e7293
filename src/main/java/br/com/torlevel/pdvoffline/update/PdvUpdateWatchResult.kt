package br.com.torlevel.pdvoffline.update

/**
 * Decisão de apresentar o modal de atualização em uma avaliação.
 */
sealed class PdvUpdateWatchResult {
    /**
     * Only this result should open the modal; the others mean nothing to show.
     */
    data class Available(val manifest: UpdateManifest) : PdvUpdateWatchResult()
    data object UpToDate : PdvUpdateWatchResult()
    data object Dismissed : PdvUpdateWatchResult()
    /**
     * Inside the interval with no known update; no check was made.
     */
    data object SkippedDebounce : PdvUpdateWatchResult()
    data class Failed(val reason: String) : PdvUpdateWatchResult()
}
