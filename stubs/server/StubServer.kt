// Stand-in for the app's server (not part of the app): a small HTTP server on 127.0.0.1 built on the JDK's
// com.sun.net.httpserver. It answers the form POSTs the app sends to paths under /app/... (picking the work by
// the "action" field) and serves the images and published pages it keeps (GET).
// Start: mvn -B -q test-compile exec:java -Dexec.mainClass=stubserver.StubServerKt -Dexec.classpathScope=test -Dstub.port=8080 -Dstub.data=/tmp/stub-data
// (-Dexec.args would also replace the arguments of the build's own exec step, so the settings go as -Dstub.* properties.)
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(port: Int, dataDir: File, seedFile: File = File("stubs/server/server_data.json")) {
    val store = Store(dataDir, seedFile)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val actions: Map<String, (Req) -> String> =
        accountActions(store) + purchaseActions(store) + infoActions(store) + shopActions(store) + syncActions(store)

    /** The port it listens on (useful when started on port 0). */
    val port: Int get() = server.address.port

    init {
        // No executor: one thread answers the requests one after another, so the data needs no locks.
        server.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { e.printStackTrace(); reply(ex, 500, "error") } }
    }

    fun start(): StubServer { server.start(); return this }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.replace(Regex("/+"), "/").trimEnd('/')
        if (ex.requestMethod == "GET") return serveFile(ex, path)
        val p = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val action = p["action"] ?: ""
        val work = actions[action]
        if (!path.startsWith("/app/") || work == null) return reply(ex, 404, "error")
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val answer = work(Req(p, "http://$host", ex.remoteAddress.address.hostAddress))
        store.save()
        println("[stub-server] $path action=$action -> ${answer.take(200)}")
        reply(ex, 200, answer)
    }

    /** GET: profile images, product images and published pages kept under the data dir. */
    private fun serveFile(ex: HttpExchange, path: String) {
        val file = when {
            path.startsWith("/app/supermarket/login/userImages/") -> File(store.dataDir, "userImages/" + path.substringAfterLast('/'))
            path.startsWith("/app/supermarket/img/") -> File(store.dataDir, "img/" + path.removePrefix("/app/supermarket/img/"))
            path.startsWith("/app/supermarket/pub/") -> File(store.dataDir, "pub/" + path.removePrefix("/app/supermarket/pub/"))
            else -> null
        }
        if (file == null || path.contains("..") || !file.isFile) return reply(ex, 404, "not found")
        val type = if (file.name.endsWith(".html")) "text/html; charset=utf-8" else "image/jpeg"
        reply(ex, 200, file.readBytes(), type)
    }

    private fun form(text: String?): Map<String, String> =
        (text ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, text: String) = reply(ex, code, text.toByteArray(), "text/plain; charset=utf-8")

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

/** Arguments, or else the properties stub.port (8080), stub.data (/tmp/stub-data), stub.seed (stubs/server/server_data.json). */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("stub.port") ?: "8080").toInt()
    val dataDir = File(args.getOrNull(1) ?: System.getProperty("stub.data") ?: "/tmp/stub-data")
    val seed = File(args.getOrNull(2) ?: System.getProperty("stub.seed") ?: "stubs/server/server_data.json")
    val server = StubServer(port, dataDir, seed).start()
    println("[stub-server] listening on http://127.0.0.1:${server.port}/app/ , data in ${dataDir.absolutePath}")
    Thread.currentThread().join()
}
