package br.com.torlevel.pdvoffline.ui

import javafx.application.Platform
import org.junit.jupiter.api.Assertions.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Shared test set-up: the program's background pieces that tests start and must stop. */

/** The status cache polls the store in the background; stops it and waits for its thread. */
fun stopWorkspaceStatusCache() {
    WorkspaceStatusCache.stop()
    // Waits up to 2 s for each thread with this name. It must match the name the cache gives its
    // thread.
    Thread.getAllStackTraces().keys.filter { it.name == "pdv-workspace-status" }.forEach { it.join(2000) }
}

/** startOrRestartSync runs its first cycle at once; waits for it so no cycle is left running. */
fun startSyncAndWaitFirstCycle(token: String) {
    val first = CountDownLatch(1)
    val onCycle: () -> Unit = { first.countDown() }
    // Registered before the start because the first cycle runs at once and could finish before a
    // later registration.
    PdvOfflineAppContext.addPostSyncListener(onCycle)
    PdvOfflineAppContext.startOrRestartSync(token)
    assertTrue(first.await(60, TimeUnit.SECONDS), "primeiro ciclo nao terminou")
    // Removed so listeners from earlier tests do not pile up and later cycles do not touch a spent
    // latch.
    PdvOfflineAppContext.removePostSyncListener(onCycle)
}

/** Starts the JavaFX toolkit once for the test JVM (Xvfb in CI). */
fun startFxToolkit() {
    try {
        Platform.startup {}
    } catch (_: IllegalStateException) {
        // Already started by an earlier test class.
    }
    // Keeps the toolkit alive when the last window closes, so later test classes can still use it.
    Platform.setImplicitExit(false)
}
