/*
 * Stand-in for the cloud server, which cannot be had here: a small HTTP/JSON server that does the
 * real work for the client. Users come from the command line (email:password); log-in hands out
 * session tokens; each user has spaces (list, create, load), and each space a file store (list
 * with size and modified time, upload, download). All of it is kept in a data folder, so it
 * survives a restart.
 *
 * Start it as the README says (after mvn package): options --port (8080) and --data (stub-data),
 * then the users as EMAIL:PASSWORD.
 */
package quarivia.stub

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.UUID
import kotlin.io.path.isRegularFile
import quarivia.core.space.backend.api.Space

data class StubData(val tokens: MutableMap<String, Int> = mutableMapOf(), val spaces: MutableList<Space> = mutableListOf())

class StubError(val status: Int, message: String) : Exception(message)

class StubServer(port: Int, private val dataDir: Path, private val users: List<Pair<String, String>>) : AutoCloseable {
    private val mapper = jacksonObjectMapper()
    private val stateFile = Files.createDirectories(dataDir).resolve("state.json")
    private val data: StubData = if (Files.exists(stateFile)) mapper.readValue(stateFile.toFile()) else StubData()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: StubError) {
            e.status to mapper.writeValueAsBytes(mapOf("message" to e.message))
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): ByteArray {
        val method = exchange.requestMethod
        val parts = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = exchange.requestBody.readAllBytes()
        if (method == "POST" && parts == listOf("login")) return login(mapper.readValue(body))

        val userId = data.tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw StubError(401, "Not logged in - unknown session")
        if (parts[0] != "spaces") throw StubError(404, "Unknown request $method ${exchange.requestURI.path}")
        if (parts.size == 1) {
            return when (method) {
                "GET" -> json(data.spaces.filter { it.ownerId == userId })
                "POST" -> json(createSpace(userId, mapper.readValue(body)))
                else -> throw StubError(405, "Method $method not allowed")
            }
        }
        val space = data.spaces.find { it.id.toString() == parts[1] && it.ownerId == userId }
            ?: throw StubError(404, "Unknown space ${parts[1]}")
        val files = filesDir(space)
        fun requestedFile(): Path = files.resolve(query["path"] ?: throw StubError(400, "Parameter path is missing"))
        return when (listOf(method) + parts.drop(2)) {
            listOf("GET") -> json(space)
            listOf("GET", "files") -> json(Files.walk(files).use { paths ->
                paths.filter { it.isRegularFile() }.map { file ->
                    mapOf(
                        "path" to files.relativize(file).joinToString("/"),
                        "size" to Files.size(file),
                        "modified" to Files.getLastModifiedTime(file).toMillis(),
                    )
                }.toList()
            })
            listOf("GET", "file") -> {
                val file = requestedFile()
                if (!file.isRegularFile()) throw StubError(404, "Unknown file ${query["path"]}")
                Files.readAllBytes(file)
            }
            listOf("PUT", "file") -> {
                val file = requestedFile()
                Files.createDirectories(file.parent)
                Files.write(file, body)
                query["modified"]?.let { Files.setLastModifiedTime(file, FileTime.fromMillis(it.toLong())) }
                ByteArray(0)
            }
            else -> throw StubError(404, "Unknown request $method ${exchange.requestURI.path}")
        }
    }

    private fun login(request: Map<String, String>): ByteArray {
        val email = request["email"].orEmpty()
        val password = request["password"].orEmpty()
        if (email.isBlank() || password.isBlank()) throw StubError(400, "Please enter email and password")
        val userId = users.indexOf(email to password) + 1
        if (userId == 0) throw StubError(401, "Wrong email or password")
        val token = UUID.randomUUID().toString()
        data.tokens[token] = userId
        save()
        return json(mapOf("token" to token))
    }

    private fun createSpace(userId: Int, request: Map<String, Boolean>): Space {
        val space = Space(
            (data.spaces.maxOfOrNull { it.id } ?: 0) + 1, userId, request["init"] ?: false, request["active"] ?: true,
            UUID.randomUUID().toString().replace("-", ""), 0, null,
        )
        data.spaces.add(space)
        save()
        return space
    }

    private fun filesDir(space: Space): Path = Files.createDirectories(dataDir.resolve("files/${space.id}"))

    private fun json(value: Any): ByteArray = mapper.writeValueAsBytes(value)

    private fun save() = mapper.writeValue(stateFile.toFile(), data)

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    var port = 8080
    var dataDir = Path.of("stub-data")
    val users = mutableListOf<Pair<String, String>>()
    val rest = args.iterator()
    for (arg in rest) {
        when (arg) {
            "--port" -> port = rest.next().toInt()
            "--data" -> dataDir = Path.of(rest.next())
            else -> users.add(arg.substringBefore(':') to arg.substringAfter(':'))
        }
    }
    val server = StubServer(port, dataDir, users)
    println("Stub cloud server on http://localhost:${server.port}, data in ${dataDir.toAbsolutePath()}, users: ${users.joinToString { it.first }}")
}
