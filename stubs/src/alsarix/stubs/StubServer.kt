// Stand-in for the AMS backend, not the real server: HTTP plumbing around StubBackend.
package alsarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Unknown keys are refused, so a body that drifts from the DTOs shows up as a 400, not silently. */
internal val stubJson = Json { encodeDefaults = true }

/** One request as a route sees it: the values of the pattern's `*` segments, the query, headers and body. */
internal class Call(exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .map { pair -> pair.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) } }
        .associate { it[0] to it.getOrElse(1) { "" } }
    val actingUser: String? = exchange.requestHeaders.getFirst("X-Acting-User")
    val text: String = exchange.requestBody.readBytes().decodeToString()

    fun int(name: String, default: Int): Int =
        query[name]?.let { it.toIntOrNull() ?: badRequest("$name must be a whole number") } ?: default

    inline fun <reified T> body(): T =
        try {
            stubJson.decodeFromString<T>(text)
        } catch (e: IllegalArgumentException) { // SerializationException is one
            badRequest("Bad JSON: ${e.message?.lineSequence()?.first()}")
        }
}

internal class Reply(val status: Int, val body: String?)

internal inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, stubJson.encodeToString(value))

internal val noContent = Reply(204, null)

/** [pattern] is a path without the leading slash; a `*` segment matches any one segment. */
internal class Route(val method: String, pattern: String, val handle: (Call) -> Reply) {
    private val segments = pattern.split('/')

    fun match(method: String, path: List<String>): List<String>? {
        if (method != this.method || path.size != segments.size) return null
        if (segments.indices.any { segments[it] != "*" && segments[it] != path[it] }) return null
        return segments.indices.filter { segments[it] == "*" }.map { path[it] }
    }
}

/** Starts the stand-in on localhost; [port] 0 takes any free port (read it from `address.port`). */
fun startStubServer(port: Int, backend: StubBackend = StubBackend()): HttpServer {
    val routes = stubRoutes(backend)
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange -> exchange.use { respond(it, dispatch(routes, it)) } }
    server.start()
    return server
}

private fun dispatch(routes: List<Route>, exchange: HttpExchange): Reply {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path.trim('/').split('/')
    return try {
        routes.firstNotNullOfOrNull { route -> route.match(method, path)?.let { route.handle(Call(exchange, it)) } }
            ?: errorReply(404, "No route for $method ${exchange.requestURI.path}")
    } catch (e: StubError) {
        errorReply(e.status, e.message.orEmpty())
    } catch (e: Exception) { // a bug of the stand-in; still answer in the shape ApiClient reads
        errorReply(500, e.toString())
    }
}

private fun errorReply(status: Int, message: String) =
    Reply(status, stubJson.encodeToString(JsonObject(mapOf("error" to JsonPrimitive(message)))))

private fun respond(exchange: HttpExchange, reply: Reply) {
    exchange.responseHeaders["Content-Type"] = "application/json"
    val bytes = reply.body?.toByteArray()
    if (bytes == null) {
        exchange.sendResponseHeaders(reply.status, -1)
    } else {
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
