/*
 * ERP stand-in (stubs/erp): a local replacement for the vendor's ERP, for development and tests.
 * Own code, written from the calls the PDV client makes; it is not the vendor's server.
 *
 * This file: small JSON, money and text helpers shared by the stand-in's files.
 */
package br.com.torlevel.pdvoffline.stubs.erp

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** One HTTP answer: status code and JSON body. */
internal class ApiReply(val httpStatus: Int, val body: JsonObject)

/** `status: 1` plus the given fields, HTTP 200. */
internal fun okReply(build: JsonObjectBuilder.() -> Unit = {}): ApiReply =
    ApiReply(
        200,
        buildJsonObject {
            put("status", 1)
            build()
        },
    )

/** `status: 0` with a message (and optional code), at the given HTTP status. */
internal fun failReply(httpStatus: Int, message: String, code: String? = null): ApiReply =
    ApiReply(
        httpStatus,
        buildJsonObject {
            put("status", 0)
            if (code != null) put("code", code)
            put("message", message)
        },
    )

/** Refusal of a request the stand-in understood but will not carry out. */
internal class ApiRefusal(val reply: ApiReply) : RuntimeException(reply.body.toString())

internal fun refuse(httpStatus: Int, message: String, code: String? = null): Nothing =
    throw ApiRefusal(failReply(httpStatus, message, code))

internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()

internal fun JsonObject.int(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    return p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull()
}

internal fun JsonObject.bool(key: String): Boolean? {
    val p = this[key] as? JsonPrimitive ?: return null
    p.booleanOrNull?.let { return it }
    p.intOrNull?.let { return it != 0 }
    return when (p.contentOrNull?.trim()?.lowercase(Locale.ROOT)) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> null
    }
}

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/** Decimal text with a dot or a comma; blank or unreadable text gives null. */
internal fun dec(raw: String?): BigDecimal? =
    raw?.trim()?.replace(',', '.')?.takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

internal fun BigDecimal.money(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()

internal fun BigDecimal.plain(): String =
    if (signum() == 0) "0" else stripTrailingZeros().toPlainString()

internal fun digitsOf(raw: String?): String = raw.orEmpty().filter { it.isDigit() }

/** Lowercase without accents, for searches. */
internal fun foldText(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .trim()

internal fun formatDocument(raw: String): String {
    val d = digitsOf(raw)
    return when (d.length) {
        11 -> "${d.substring(0, 3)}.${d.substring(3, 6)}.${d.substring(6, 9)}-${d.substring(9)}"
        14 -> "${d.substring(0, 2)}.${d.substring(2, 5)}.${d.substring(5, 8)}/${d.substring(8, 12)}-${d.substring(12)}"
        else -> raw.trim()
    }
}

internal fun isValidCpf(raw: String): Boolean {
    val d = digitsOf(raw)
    if (d.length != 11 || d.all { it == d[0] }) return false
    fun digit(len: Int): Int {
        var sum = 0
        for (i in 0 until len) sum += (d[i] - '0') * (len + 1 - i)
        val r = (sum * 10) % 11
        return if (r == 10) 0 else r
    }
    return digit(9) == d[9] - '0' && digit(10) == d[10] - '0'
}

internal fun isValidCnpj(raw: String): Boolean {
    val d = digitsOf(raw)
    if (d.length != 14 || d.all { it == d[0] }) return false
    fun digit(len: Int): Int {
        val weights = if (len == 12) intArrayOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)
        else intArrayOf(6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)
        var sum = 0
        for (i in 0 until len) sum += (d[i] - '0') * weights[i]
        val r = sum % 11
        return if (r < 2) 0 else 11 - r
    }
    return digit(12) == d[12] - '0' && digit(13) == d[13] - '0'
}
