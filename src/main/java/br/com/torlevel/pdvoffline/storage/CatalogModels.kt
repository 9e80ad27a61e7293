/*
 * Reads representada ids out of a raw JSON object and loosely matches a legacy name against the
 * selected official or fantasy name. Id parsing accepts numbers or numeric strings and falls back
 * to an empty list instead of throwing. Matching lowercases both sides, collapses whitespace in
 * the option, and rejects any side shorter than four characters.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val jsonParser = Json { ignoreUnknownKeys = true }

fun normalizeRepresentadaText(s: String): String = s.trim().replace(Regex("\\s+"), " ")

/**
 * Example: 7 and " 7 " both give 7, while "7.5" gives null.
 */
fun jsonPrimitiveToInt(p: JsonPrimitive): Int? =
    p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull()

fun parseRepresentadaIdsFromRaw(rawJson: String): List<Int> {
    return try {
        val obj = jsonParser.parseToJsonElement(rawJson).jsonObject
        val el = obj["representada_ids"] ?: return emptyList()
        // Entries that are not primitives or not integers are dropped; invalid JSON or a non-array
        // value ends in an empty list.
        el.jsonArray.mapNotNull { x ->
            try {
                jsonPrimitiveToInt(x.jsonPrimitive)
            } catch (_: Exception) {
                null
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}

fun legacyRepresentadaFuzzyMatchesOption(
    legadoNormalized: String,
    representadaNomeOficialSelecionado: String?,
    representadaNomeFantasiaSelecionado: String?
): Boolean {
    val leg = legadoNormalized.lowercase()
    if (leg.length < 4) return false
    val no = representadaNomeOficialSelecionado?.trim().orEmpty()
    val nf = representadaNomeFantasiaSelecionado?.trim().orEmpty()
    return (no.isNotEmpty() && containsPair(leg, no)) ||
        (nf.isNotEmpty() && containsPair(leg, nf))
}

private fun containsPair(leg: String, opt: String): Boolean {
    val o = normalizeRepresentadaText(opt).lowercase()
    if (o.length < 4) return false
    // Containment in either direction counts, so "acme" matches "acme ltda".
    return leg.contains(o) || o.contains(leg)
}
