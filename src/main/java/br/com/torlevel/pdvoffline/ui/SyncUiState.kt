/*
 * Keeps the latest published sync snapshot in one shared AtomicReference so that writers and
 * readers on different threads see the same value. It starts from the initial state with a 180000
 * ms interval.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.sync.SyncUiPublisher
import java.util.concurrent.atomic.AtomicReference

object SyncUiState : SyncUiPublisher {
    private val ref = AtomicReference(SyncUiSnapshot.initial(180_000L))

    override fun publish(snapshot: SyncUiSnapshot) {
        ref.set(snapshot)
    }

    fun snapshot(): SyncUiSnapshot = ref.get()

    /**
     * Changes only intervalMs and keeps every other field of the current snapshot.
     */
    fun resetInterval(intervalMs: Long) {
        val cur = ref.get()
        ref.set(cur.copy(intervalMs = intervalMs))
    }
}
