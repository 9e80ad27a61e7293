package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.storage.OutboxEvent
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * HTTP client side of the ERP sync, covering the push of outbox events and the
 * pull of changes, with their response parsing.
 */
class ErpSyncClient(
    private val baseUrl: String,
    terminalToken: String,
    private val terminalId: String = "terminal-default",
) {
    private val logger = LoggerFactory.getLogger(ErpSyncClient::class.java)
    private val httpClient: HttpClient = HttpClient
        .newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * The token can be replaced from another thread while a sync runs; each request reads the
     * value current at build time.
     */
    @Volatile
    private var authToken = terminalToken

    fun updateToken(newToken: String) {
        // Surrounding whitespace is stripped so the Authorization header stays well formed.
        authToken = newToken.trim()
    }

    fun push(events: List<OutboxEvent>): SyncPushResult {
        // An empty batch makes no HTTP call and reports success with no acknowledgements.
        if (events.isEmpty()) {
            return SyncPushResult.Success(ackedEventIds = emptyList())
        }

        return try {
            val requestBody = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                put(
                    "events",
                    buildJsonArray {
                        events.forEach { event ->
                            add(
                                buildJsonObject {
                                    put("event_id", JsonPrimitive(event.eventId))
                                    put("event_type", JsonPrimitive(event.eventType))
                                    put("payload_json", JsonPrimitive(event.payloadJson))
                                    put("created_at", JsonPrimitive(event.createdAt))
                                },
                            )
                        }
                    },
                )
            }.toString()

            val request = HttpRequest
                .newBuilder()
                .uri(URI.create(baseUrl.trimEnd('/') + "/api/pdv-offline/sync/push"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Any status outside 2xx becomes a Failure that carries the status code; the body is
            // condensed by summarizeApiErrorBody before it goes into the message.
            if (response.statusCode() !in 200..299) {
                val detail = summarizeApiErrorBody(response.body())
                return SyncPushResult.Failure(
                    "HTTP ${response.statusCode()} no push: $detail",
                    statusCode = response.statusCode(),
                )
            }

            val root = json.parseToJsonElement(response.body()).jsonObject
            // The status may arrive as a number or as a numeric string; when it is absent or
            // unparseable it defaults to 1, so a 2xx body with no status is taken as accepted.
            val status = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 1
            if (status != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull
                    ?: root["code"]?.jsonPrimitive?.contentOrNull
                    ?: "ERP recusou o push (status=$status)."
                return SyncPushResult.Failure(msg)
            }

            // Only ids the server lists here count as acknowledged; sent events missing from the
            // list are not reported as acked, and a missing array yields an empty list rather than
            // a failure.
            val acked = root["acked_event_ids"]?.jsonArray
                ?.mapNotNull { element -> element.jsonPrimitive.contentOrNull }
                ?: emptyList()

            logger.info("Push ERP concluido. enviados={}, acked={}", events.size, acked.size)
            SyncPushResult.Success(ackedEventIds = acked)
        } catch (ex: Exception) {
            SyncPushResult.Failure("Falha no push ERP: ${ex.message ?: "erro desconhecido"}")
        }
    }

    fun pull(lastSyncToken: String?, limit: Int, warehouseId: Int = 0): SyncPullResult {
        return try {
            // A null, empty or blank token falls back to "0". The token is URL-encoded, so
            // reserved characters such as '&' cannot break the query string.
            val token = lastSyncToken?.trim()?.takeIf { it.isNotEmpty() } ?: "0"
            // The page size is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
            val safeLimit = limit.coerceIn(1, 500)
            val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8)
            // A warehouse id of zero or below leaves out the parameter entirely instead of sending
            // it as 0.
            val wh = if (warehouseId > 0) "&warehouse_id=$warehouseId" else ""
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/sync/pull?last_sync_token=$encodedToken&limit=$safeLimit$wh",
            )

            val request = HttpRequest
                .newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return SyncPullResult.Failure(
                    "HTTP ${response.statusCode()} no pull: ${response.body()}",
                    statusCode = response.statusCode(),
                )
            }

            val root = json.parseToJsonElement(response.body()).jsonObject
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 1
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull
                    ?: "ERP recusou o pull (status=$st)."
                return SyncPullResult.Failure(msg)
            }
            // The next token may arrive as an integer or a string. A missing or blank value falls
            // back to "0", the same value an absent lastSyncToken sends.
            val nextToken = root["next_sync_token"]?.jsonPrimitive?.let { primitive ->
                primitive.intOrNull?.toString()
                    ?: primitive.contentOrNull?.trim()?.takeIf { value -> value.isNotEmpty() }
            }
                ?: "0"
            // A malformed has_more counts as false, which stops paging rather than looping; only
            // the strings "true" and "false" are accepted in text form.
            val hasMore = root["meta"]?.jsonObject?.get("has_more")?.jsonPrimitive?.booleanOrNull
                ?: root["meta"]?.jsonObject?.get("has_more")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                ?: false
            // This field is tri-state: it accepts booleans, integers (nonzero means true) and the
            // strings true/false, 1/0, yes/no, and stays null when it is absent or unrecognised.
            val workspaceHasRepresentadas =
                root["meta"]?.jsonObject?.get("workspace_has_representadas")?.jsonPrimitive?.let { primitive ->
                    primitive.booleanOrNull
                        ?: primitive.intOrNull?.let { i -> i != 0 }
                        ?: primitive.contentOrNull?.trim()?.lowercase()?.let { s ->
                            when (s) {
                                "true", "1", "yes" -> true
                                "false", "0", "no" -> false
                                else -> null
                            }
                        }
                }

            val eventsJson = root["events"]?.jsonArray
            // A response with no events array still succeeds and moves the token forward.
            if (eventsJson == null) {
                return SyncPullResult.Success(
                    events = emptyList(),
                    nextSyncToken = nextToken,
                    hasMore = hasMore,
                    workspaceHasRepresentadas = workspaceHasRepresentadas,
                )
            }

            // Entries missing an id, a type or an object payload are dropped silently. An element
            // that is not an object throws, and the catch below turns that into a Failure of the
            // whole pull.
            val parsedEvents = eventsJson.mapNotNull { element ->
                val obj = element.jsonObject
                val eventId = obj["event_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val eventType = obj["event_type"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val payload = obj["payload"]?.jsonObject ?: return@mapNotNull null
                PullEvent(eventId = eventId, eventType = eventType, payload = payload)
            }

            logger.info(
                "Pull ERP concluido. eventos={}, nextToken={}, hasMore={}",
                parsedEvents.size,
                nextToken,
                hasMore,
            )

            SyncPullResult.Success(
                events = parsedEvents,
                nextSyncToken = nextToken,
                hasMore = hasMore,
                workspaceHasRepresentadas = workspaceHasRepresentadas,
            )
        } catch (ex: Exception) {
            SyncPullResult.Failure("Falha no pull ERP: ${ex.message ?: "erro desconhecido"}")
        }
    }
}
