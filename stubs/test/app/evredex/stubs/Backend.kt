// Stand-in for the service's backend, which can't be had here: an HTTP server on 127.0.0.1 (ephemeral
// port) for the core stand-in (ShadowClient): browser sign-in, pairing tokens, the tunnel config, update
// offers and files, logout. Its echo TCP port is the outbound server of the configs it hands out.
// start() sets the system property "evredex.backend" that points the core stand-in here.
package app.evredex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    private var server: HttpServer? = null
    private var echo: ServerSocket? = null
    private var echoPort = 0
    private val logins = ConcurrentHashMap<String, String>() // sign-in id -> "" while pending, then the session
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var update: Pair<String, ByteArray>? = null
    val url get() = "http://127.0.0.1:${server!!.address.port}"

    @Synchronized
    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server = s
        s.executor = Executors.newCachedThreadPool()
        route("/login/start") {
            val id = UUID.randomUUID().toString()
            logins[id] = ""
            200 to JSONObject().put("id", id).put("url", "$url/login/page?id=$id").toString()
        }
        // Opening this page in the browser is the user's sign-in.
        route("/login/page") {
            val id = query(it, "id")
            if (logins[id] != "") 404 to "Unknown sign-in" else { logins[id] = newSession(); 200 to "Signed in. Return to the app." }
        }
        route("/login/poll") {
            when (val s = logins[query(it, "id")]) {
                null -> 404 to error("Sign-in expired")
                "" -> 200 to JSONObject().put("status", "pending").toString()
                else -> 200 to JSONObject().put("status", "done").put("session", s).toString()
            }
        }
        route("/pair/claim") {
            if (tokens.remove(query(it, "token"))) 200 to JSONObject().put("session", newSession()).toString()
            else 403 to error("Pairing code is invalid or already used")
        }
        route("/vpn/config") {
            if (!authorized(it)) return@route 401 to error("Session expired")
            val outbound = JSONObject().put("type", "echo").put("server", "127.0.0.1").put("server_port", echoPort)
            200 to JSONObject().put("outbounds", JSONArray().put(outbound))
                .put("lockdown", query(it, "lockdown") == "true").put("multipath", query(it, "multipath") == "true").toString()
        }
        route("/update/check") {
            val u = update
            if (u == null || !newer(u.first, query(it, "version"))) 200 to ""
            else 200 to JSONObject().put("version", u.first).put("url", "$url/update/file").put("sha256", sha256(u.second)).toString()
        }
        route("/logout") {
            sessions.remove(it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            200 to "{}"
        }
        s.createContext("/update/file") { ex ->
            val body = update?.second ?: ByteArray(0)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        setEcho(true)
        System.setProperty("evredex.backend", url)
    }

    /** A pairing code, as a signed-in device shows it in its QR code: good for one claim. */
    fun issuePairingToken(): String = UUID.randomUUID().toString().also { tokens += it }

    /** The file offered as the update with this version; the offer carries its SHA-256 as it is then. */
    fun placeUpdate(version: String, file: ByteArray) { update = version to file }

    /** Opens or closes the echo port, the tunnel's outbound server: configs name the last one opened. */
    @Synchronized
    fun setEcho(up: Boolean) {
        if (up == (echo != null)) return
        echo?.close()
        echo = null
        if (!up) return
        val e = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        echo = e
        echoPort = e.localPort
        thread(isDaemon = true) {
            while (true) {
                val sock = try { e.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { sock.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    private fun route(path: String, handle: (HttpExchange) -> Pair<Int, String>) = server!!.createContext(path) { ex ->
        val (code, body) = try { handle(ex) } catch (e: Exception) { 500 to error(e.toString()) }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange, key: String) =
        ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("$key=") }?.substringAfter('=').orEmpty()

    private fun authorized(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in sessions

    private fun newSession() = UUID.randomUUID().toString().also { sessions += it }

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
