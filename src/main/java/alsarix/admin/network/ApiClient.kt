/*
 * Carries every request of the admin app. path builds query strings, and send performs the HTTP
 * exchange on the IO dispatcher and turns non-2xx answers into ApiException. get and call wrap
 * send with JSON decoding and encoding through the one shared Json setup. API classes hold one
 * ApiClient and add only paths, bodies and optional headers.
 */
package alsarix.admin.network

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * JSON over HTTP to the AMS backend. The base URL comes from the `AMS_API_URL` setting, so every
 * API class talks to the same server; by default that is a backend on this machine.
 */
class ApiClient(
    val baseUrl: String = System.getenv("AMS_API_URL") ?: "http://localhost:8080",
) {
    /**
     * One JDK client per ApiClient, reused for every request.
     */
    private val http = HttpClient.newHttpClient()

    /**
     * ignoreUnknownKeys lets answers carry fields the DTOs lack without failing. encodeDefaults
     * makes default-valued fields, such as a null ownerUserIdOverride, appear in request bodies.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Builds `path?k=v&…`, leaving out null values so an absent filter is not sent at all. */
    fun path(path: String, vararg query: Pair<String, Any?>): String {
        // Example: path("/api/x", "page" to 1, "search" to null, "q" to "a b") gives
        // /api/x?page=1&q=a+b. Values go through toString, so an enum is sent by name, and keys
        // are not encoded.
        val params = query.filter { it.second != null }
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), Charsets.UTF_8) }
        return if (params.isEmpty()) path else "$path?$params"
    }

    /**
     * Sends one request and returns the answer's body. A non-2xx answer throws [ApiException]
     * carrying the server's `error` text, or the status line when the body has none.
     */
    suspend fun send(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // trimEnd drops trailing slashes of the base URL, so a base ending in / and a path
        // starting with / don't join into //.
        val request = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + path))
            .method(
                method,
                if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body),
            )
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
        // Caller headers are added after the JSON ones; the builder's header call adds a value
        // rather than replacing one.
        headers.forEach { (k, v) -> request.header(k, v) }
        // The JDK send blocks, which is why the whole body runs on Dispatchers.IO.
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        val text = response.body().orEmpty()
        if (response.statusCode() !in 200..299) {
            // Any body that is not a JSON object with an error field, including an empty one,
            // yields null here instead of a second exception.
            val serverMessage = runCatching {
                json.decodeFromString<JsonObject>(text)["error"]?.jsonPrimitive?.content
            }.getOrNull()
            // Example: a 404 with an empty body throws ApiException(404, "HTTP 404").
            throw ApiException(response.statusCode(), serverMessage ?: "HTTP ${response.statusCode()}")
        }
        text
    }

    /**
     * The type to decode is fixed at the call site, e.g. PaginatedDto<UserSummary> in listUsers.
     */
    suspend inline fun <reified T> get(path: String, headers: Map<String, String> = emptyMap()): T =
        json.decodeFromString(send("GET", path, headers = headers))

    /**
     * Encodes the body with the same Json and decodes the answer into T; B and T are inferred from
     * the call site.
     */
    suspend inline fun <reified B, reified T> call(
        method: String,
        path: String,
        body: B,
        headers: Map<String, String> = emptyMap(),
    ): T = json.decodeFromString(send(method, path, json.encodeToString(body), headers))
}
