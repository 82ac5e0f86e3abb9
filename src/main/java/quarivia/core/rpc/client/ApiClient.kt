/*
 * Sends JSON requests to the cloud server and tracks whether it was reachable. send builds the
 * request, attaches the stored session as a bearer token and awaits the answer on the client's own
 * thread pool. It records reachability in the API state, turns error statuses into exceptions and
 * returns the raw body. call wraps send with Jackson serialisation in both directions.
 */
package quarivia.core.rpc.client

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import quarivia.core.user.SessionStore
import quarivia.core.util.error.StandardException
import quarivia.core.util.error.UnavailableException

/**
 * HTTP/JSON client of the cloud server at baseUrl, sending the stored session. Any answer sets
 * the API state OKAY; a request that cannot reach the server sets UNREACHABLE.
 */
class ApiClient(private val baseUrl: String, private val sessionStore: SessionStore) : AutoCloseable {
    /**
     * Published because the inline call function reads it from callers' code.
     */
    @PublishedApi
    internal val mapper = jacksonObjectMapper()
    /**
     * Daemon threads, so the pool does not keep the JVM running.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "api-client").apply { isDaemon = true } }
    private val http = HttpClient.newBuilder().executor(executor).build()
    private val state = MutableStateFlow(ApiState.OKAY)
    val apiState: StateFlow<ApiState> = state

    /**
     * Throws UnavailableException when unreachable, StandardException with the server's message
     * on an error answer.
     */
    suspend fun send(method: String, path: String, body: ByteArray? = null): ByteArray {
        val request = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // No Authorization header is sent when no session is stored.
        sessionStore.getSessionOrNull()?.let { request.header("Authorization", "Bearer $it") }
        val response = try {
            // Only an IOException counts as unreachable; other failures propagate as they are.
            http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).await()
        } catch (e: IOException) {
            state.value = ApiState.UNREACHABLE
            throw UnavailableException("Server $baseUrl is unreachable ($e)")
        }
        // Any HTTP answer, including an error status, marks the server as reachable.
        state.value = ApiState.OKAY
        if (response.statusCode() >= 400) {
            // Uses the JSON "message" field; a body that is not JSON or lacks that field falls
            // back to the status text.
            val message = runCatching { mapper.readTree(response.body()).get("message").asText() }.getOrNull()
            throw StandardException(message ?: "Server answered ${response.statusCode()}")
        }
        return response.body()
    }

    suspend inline fun <reified T> call(method: String, path: String, body: Any? = null): T =
        mapper.readValue(send(method, path, body?.let { mapper.writeValueAsBytes(it) }))

    override fun close() {
        executor.shutdownNow()
    }

    companion object {
        /**
         * Form-style encoding, so a space becomes "+".
         */
        fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
    }
}
