/*
 * Builds a session identity from a login token and the optional login response JSON. The token's
 * second dot-separated segment is decoded as URL-safe base64 JSON, and values are read from it,
 * from the response root, and from its data and data.user objects. longValue reads each id
 * leniently, and firstPositiveLong keeps the first positive candidate in priority order. Zero
 * stands for "not found", and effectiveTenantId uses it to fall back to the user id.
 */
package br.com.torlevel.pdvoffline.auth

import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class LoginSessionIdentity(
    val token: String,
    val companyId: Long,
    val userId: Long,
    val email: String = "",
) {
    /**
     * Example: companyId 0 and userId 7 give 7.
     */
    fun effectiveTenantId(): Long = if (companyId > 0L) companyId else userId

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun fromLoginResponse(
            token: String,
            root: JsonObject?,
            email: String = "",
        ): LoginSessionIdentity {
            val jwt = decodeJwtPayload(token)
            // Safe casts make a missing or non-object data or user become null, so their lookups
            // return 0 instead of failing.
            val data = root?.get("data") as? JsonObject
            val user = data?.get("user") as? JsonObject

            // Uses user.id, then the JWT sub, then the JWT user_id, or 0 if none of them is
            // positive.
            val userId = firstPositiveLong(
                user.longValue("id"),
                jwt.longValue("sub"),
                jwt.longValue("user_id"),
            )

            val userType = user?.get("type")
                ?.jsonPrimitive
                ?.contentOrNull
                ?.trim()
                ?.lowercase()
                .orEmpty()
            val createdBy = user.longValue("created_by")
            // A user of type " Company " trims and lowercases to company, so userId 42 gives 42
            // here.
            val companyIdFromUserType = if (userType == "company" && userId > 0L) userId else 0L

            // Sources in priority order; the first positive value wins.
            val companyId = firstPositiveLong(
                user.longValue("company_id"),
                root.longValue("company_id"),
                data.longValue("company_id"),
                jwt.longValue("company_id"),
                jwt.longValue("tenant_id"),
                companyIdFromUserType,
                createdBy,
            )

            return LoginSessionIdentity(
                token = token,
                companyId = companyId,
                userId = userId,
                email = email.trim(),
            )
        }

        fun decodeJwtPayload(token: String): JsonObject? {
            // A token with fewer than two segments yields null, which makes every JWT lookup
            // return 0.
            val parts = token.trim().split('.')
            if (parts.size < 2) return null
            return try {
                // Maps the URL-safe alphabet to the standard one the basic decoder expects.
                val normalized = parts[1]
                    .replace('-', '+')
                    .replace('_', '/')
                    .padBase64()
                val payloadJson = String(
                    Base64.getDecoder().decode(normalized),
                    StandardCharsets.UTF_8,
                )
                json
                    .parseToJsonElement(payloadJson)
                    .jsonObject
            } catch (_: Exception) {
                null
            }
        }

        private fun String.padBase64(): String {
            // Example: length 10 gives mod 2, so "==" is appended.
            val mod = length % 4
            if (mod == 0) return this
            return this + "=".repeat(4 - mod)
        }

        /**
         * Keys are tried in order, and the first positive numeric value wins.
         */
        private fun JsonObject?.longValue(vararg keys: String): Long {
            if (this == null) return 0L
            for (key in keys) {
                val primitive = this[key]?.jsonPrimitive ?: continue
                // The trimmed-content fallback also accepts numbers padded with spaces, such as "
                // 15 ".
                val value = primitive.longOrNull
                    ?: primitive.intOrNull?.toLong()
                    ?: primitive.contentOrNull?.trim()?.toLongOrNull()
                // Zero, negative or unparsable values move on to the next key.
                if (value != null && value > 0L) return value
            }
            return 0L
        }

        /**
         * Returns 0 when every value is zero or negative.
         */
        private fun firstPositiveLong(vararg values: Long): Long =
            values.firstOrNull { it > 0L } ?: 0L
    }
}
