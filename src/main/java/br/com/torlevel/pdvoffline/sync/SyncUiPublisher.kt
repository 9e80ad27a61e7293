/*
 * Single-method sink that receives each sync UI snapshot a caller publishes.
 */
package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.ui.SyncUiSnapshot

interface SyncUiPublisher {
  fun publish(snapshot: SyncUiSnapshot)
}
