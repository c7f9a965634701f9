// Local replacement of the servers the app talks to (backend, record, Sensors, country look-up): one in-process
// HTTP server on loopback that does the work from each request and answers in the client's DES protocol.
package com.ez.localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object LocalServer {
    const val PORT = 18765

    /** Each area's route set, from its own handler file in this folder: add one line for a new file. */
    private val routeSets: List<RouteSet> = listOf(
        CountryRoutes,
        BillingRoutes,
        AbRoutes,
        EchoRoutes,
        EventRoutes,
        AdjustRoutes,
        RecordRoutes,
    )

    private val routes = ConcurrentHashMap<String, Handler>()
    private val received = CopyOnWriteArrayList<Request>()
    private val failures = CopyOnWriteArrayList<Pair<String, Reply>>()
    private var server: HttpServer? = null

    /**
     * Starts the server if it isn't running; every call after the first is a no-op. While another process
     * holds the port (a second test run on this machine), it waits for it, up to 5 minutes.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        if (routes.isEmpty()) routeSets.forEach { it.register() }
        val until = System.currentTimeMillis() + 300_000
        while (true) {
            try {
                server = create()
                return
            } catch (e: BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(500)
            }
        }
    }

    private fun create(): HttpServer {
        var created: Result<HttpServer>? = null
        // Created and started from a daemon thread, so the server's own threads are daemons too and
        // never keep the process alive.
        val t = Thread {
            created = runCatching {
                HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
                    executor = Executors.newCachedThreadPool()
                    createContext("/") { handle(it) }
                    start()
                }
            }
        }
        t.isDaemon = true
        t.start()
        t.join()
        return created!!.getOrThrow()
    }

    /** Adds a route: [path] is matched exactly (without the query). */
    fun route(path: String, handler: Handler) {
        routes[path] = handler
    }

    /** Stops answering and frees the port: connections are refused until the next [start]. */
    @JvmStatic
    @Synchronized
    fun goOffline() {
        server?.stop(0)
        server = null
    }

    /** The next [times] requests on [path] get [reply] instead of their handler's answer. */
    @JvmStatic
    fun failNext(path: String, times: Int, reply: Reply = Reply.text("", 503)) {
        repeat(times) { failures.add(path to reply) }
    }

    /** Forgets the stored requests and pending failures. */
    @JvmStatic
    fun reset() {
        received.clear()
        failures.clear()
    }

    /** The requests received on [path], oldest first. */
    @JvmStatic
    fun received(path: String): List<Request> = received.filter { it.path == path }

    /** The text of the data file the server answers from (server-data.json beside this file), read once. */
    private val dataText by lazy {
        File(System.getProperty("localserver.data", "stubs/com/ez/localserver/server-data.json")).readText()
    }

    /** One section of the data file, parsed anew on each call: the caller may change what it gets. */
    @JvmStatic
    fun data(section: String): JSONObject = JSONObject(dataText).optJSONObject(section) ?: JSONObject()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = Request.of(exchange)
            received.add(request)
            val failure = synchronized(failures) {
                failures.firstOrNull { it.first == request.path }?.also { failures.remove(it) }?.second
            }
            failure ?: routes[request.path]?.handle(request) ?: Reply.text("no route ${request.path}", 404)
        } catch (e: Exception) {
            Reply.text(e.toString(), 500)
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}

/** A handler file's routes, registered once when the server first starts. */
interface RouteSet {
    fun register()
}

fun interface Handler {
    fun handle(request: Request): Reply
}
