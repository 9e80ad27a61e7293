/*
 * Defines entity and mutation-status string constants, maps offline UUIDs to integer ids and
 * remote ids to strings, and reads JSON fields leniently, returning empty or null on bad input.
 */
package br.com.torlevel.pdvoffline.storage

import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val PS_ENTITY_PRODUCT = "product"
const val PS_ENTITY_CATEGORY = "category"
const val PS_ENTITY_UNIT = "unit"
const val PS_ENTITY_TAX = "tax"

const val PS_MUTATION_STATUS_PENDING = "pending"
const val PS_MUTATION_STATUS_PUSHED = "pushed"
const val PS_MUTATION_STATUS_SYNCED = "synced"
const val PS_MUTATION_STATUS_FAILED = "failed"

fun temporaryRemoteIdFromUuid(offlineUuid: String): Int {
    val hash = offlineUuid.hashCode()
    // The result is always negative: abs(Int.MIN_VALUE) overflows and stays negative, so it is
    // replaced by 1, and a hash of 0 is raised to 1, giving -1.
    val absolute = if (hash == Int.MIN_VALUE) 1 else abs(hash)
    return -absolute.coerceAtLeast(1)
}

fun remoteUuidFromRemoteId(remoteId: Int): String {
    return "remote-$remoteId"
}

/**
 * Invalid JSON, a non-object root, a missing key, JSON null or a nested value all yield an empty
 * string.
 */
fun parseJsonStringField(rawJson: String, key: String): String {
    return runCatching {
        Json { ignoreUnknownKeys = true }
            .parseToJsonElement(rawJson)
            .jsonObject[key]
            ?.jsonPrimitive
            ?.contentOrNull
    }.getOrNull().orEmpty()
}

fun parseJsonIntField(rawJson: String, key: String): Int? {
    return runCatching {
        Json { ignoreUnknownKeys = true }
            .parseToJsonElement(rawJson)
            .jsonObject[key]
            ?.jsonPrimitive
            ?.let { p ->
                p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull()
            }
    }.getOrNull()
}

fun jsonObjectToStringMap(obj: JsonObject): Map<String, String> {
    // JSON null becomes the text "null", while nested objects or arrays make jsonPrimitive throw,
    // since this function catches nothing.
    return obj.mapValues { entry -> entry.value.jsonPrimitive.contentOrNull ?: entry.value.toString() }
}
