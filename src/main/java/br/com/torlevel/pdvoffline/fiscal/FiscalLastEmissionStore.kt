/*
 * Keeps a newest-first history of emission entries as one JSON string in LocalStore sync metadata.
 * record reads the whole list, prepends the entry, trims it and writes it back.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.storage.LocalStore
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FiscalLastEmissionStore(
    private val localStore: LocalStore,
) {
    /**
     * Stored JSON with extra fields still decodes, and defaulted fields are written too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun record(entry: FiscalLastEmissionEntry) {
        val list = loadAll().toMutableList()
        list.add(0, entry)
        // Drops the oldest entries from the end: 8 stored plus 1 new makes 9, and one removal
        // leaves the newest 8.
        while (list.size > MAX_ENTRIES) {
            list.removeAt(list.lastIndex)
        }
        localStore.setSyncMeta(META_JSON, json.encodeToString(list))
    }

    fun loadLatest(): FiscalLastEmissionEntry? = loadAll().firstOrNull()

    fun loadAll(): List<FiscalLastEmissionEntry> {
        val raw = localStore.getSyncMeta(META_JSON).orEmpty().trim()
        if (raw.isBlank()) return emptyList()
        return try {
            json.decodeFromString<List<FiscalLastEmissionEntry>>(raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        const val META_JSON = "fiscal_last_emission_history_v1"
        private const val MAX_ENTRIES = 8
    }
}
