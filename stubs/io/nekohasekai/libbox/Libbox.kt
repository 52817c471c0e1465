// Stand-in for the native proxy core (libbox): not the real core. It carries no traffic; from
// the config it is given it opens the TUN through the platform, follows the default interface
// and serves the clash API's /proxies and /group/<name>/delay, measuring delays by TCP connect.
package io.nekohasekai.libbox

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.Timer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.scheduleAtFixedRate
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "libbox"

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
}

object Libbox {
    /** The started server that a CommandClient connects to. */
    @Volatile internal var server: CommandServer? = null

    fun setup(options: SetupOptions) {
        for (path in listOf(options.basePath, options.workingPath, options.tempPath)) {
            require(path.isNotEmpty()) { "empty path" }
            File(path).mkdirs()
        }
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface) =
        CommandServer(handler, platform)

    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions) =
        CommandClient(handler, options)
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
}

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun findConnectionOwner(network: Int, sourceAddress: String, sourcePort: Int,
                            destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun getInterfaces(): NetworkInterfaceIterator
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun includeAllNetworks(): Boolean
    fun localDNSTransport(): LocalDNSTransport?
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator
    fun clearDNSCache()
    fun sendNotification(notification: Notification)
    fun underNetworkExtension(): Boolean
    fun useProcFS(): Boolean
    fun writeDebugMessage(message: String?)
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface LocalDNSTransport

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

class StringBox(val value: String)

class NetworkInterface {
    var name = ""
    var index = 0
    var type = 0
    val addresses = ArrayList<String>()
    private var mtu = 0
    private var flags = 0

    fun setMTU(value: Int) { mtu = value }
    fun setFlags(value: Int) { flags = value }
    fun setAddresses(value: StringIterator) { while (value.hasNext()) addresses.add(value.next()) }
}

class SystemProxyStatus {
    var available = false
    var enabled = false
}

class Notification(val title: String, val body: String)
class OverrideOptions
class ConnectionOwner
class WIFIState

class StatusMessage(
    val memory: Long, val goroutines: Int, val connections: Int,
    val uplink: Long, val downlink: Long, val uplinkTotal: Long, val downlinkTotal: Long
)

/** TUN settings from one `tun` inbound; each iterator getter starts a fresh iteration. */
class TunOptions(tun: JSONObject) {
    private val addresses = prefixes(tun.optJSONArray("address"))
    private val routes = prefixes(tun.optJSONArray("route_address"))
    private val include = strings(tun.optJSONArray("include_package"))
    private val exclude = strings(tun.optJSONArray("exclude_package"))

    val mtu = tun.optInt("mtu", 9000)
    val autoRoute = tun.optBoolean("auto_route")
    val inet4Address get() = iterate(addresses.filter { ':' !in it.address() })
    val inet6Address get() = iterate(addresses.filter { ':' in it.address() })
    val inet4RouteAddress get() = iterate(routes.filter { ':' !in it.address() })
    val inet6RouteAddress get() = iterate(routes.filter { ':' in it.address() })
    val includePackage get() = iterateStrings(include)
    val excludePackage get() = iterateStrings(exclude)

    /** The host address after the first IPv4 address, e.g. 172.19.0.1 -> 172.19.0.2. */
    val dnsServerAddress = addresses.firstOrNull { ':' !in it.address() }?.let { first ->
        val n = first.address().split('.').fold(0L) { acc, part -> acc * 256 + part.toInt() } + 1
        StringBox((3 downTo 0).joinToString(".") { ((n shr (8 * it)) and 255).toString() })
    }

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun prefixes(array: JSONArray?) = strings(array).map {
        RoutePrefix(it.substringBefore('/'), it.substringAfter('/').toInt())
    }

    private fun iterate(list: List<RoutePrefix>) = object : RoutePrefixIterator {
        val it = list.iterator()
        override fun hasNext() = it.hasNext()
        override fun next() = it.next()
    }

    private fun iterateStrings(list: List<String>) = object : StringIterator {
        val it = list.iterator()
        override fun hasNext() = it.hasNext()
        override fun next() = it.next()
    }
}

class CommandServer(handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var monitor: InterfaceUpdateListener? = null
    private var api: HttpServer? = null
    private var tunFds = ArrayList<Int>()
    /**
     * These counters measure only clash API traffic in this stub: the requests' URI and header
     * text in, the JSON reply bodies out, and the requests in flight. The real core's status
     * reports proxied traffic and connections.
     */
    internal val received = AtomicLong()
    internal val sent = AtomicLong()
    internal val connections = AtomicInteger()

    fun start() {
        Libbox.server = this
    }

    @Synchronized
    fun startOrReloadService(content: String, options: OverrideOptions) {
        check(Libbox.server === this) { "command server not started" }
        val config = JSONObject(content)
        closeService() // a second call reloads
        Log.i(TAG, "starting service")

        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            if (inbound.optString("type") == "tun") tunFds.add(platform.openTun(TunOptions(inbound)))
        }

        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
                Log.i(TAG, "default interface: $name ($index)")
            }
        }
        monitor = listener
        platform.startDefaultInterfaceMonitor(listener)
        val interfaces = platform.getInterfaces()
        while (interfaces.hasNext()) Log.d(TAG, "interface: ${interfaces.next().name}")

        val clash = config.optJSONObject("experimental")?.optJSONObject("clash_api")
        val controller = clash?.optString("external_controller").orEmpty()
        if (controller.isNotEmpty()) {
            api = serveClashApi(controller, clash!!.optString("secret"), config.optJSONArray("outbounds") ?: JSONArray())
        }
    }

    @Synchronized
    fun closeService() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
        api?.stop(0)
        api = null
        tunFds.clear()
    }

    fun close() {
        closeService()
        if (Libbox.server === this) Libbox.server = null
    }

    private fun serveClashApi(controller: String, secret: String, outbounds: JSONArray): HttpServer {
        val byTag = LinkedHashMap<String, JSONObject>()
        for (i in 0 until outbounds.length()) outbounds.getJSONObject(i).let { byTag[it.optString("tag")] = it }
        val history = HashMap<String, JSONArray>()

        val server = HttpServer.create(
            InetSocketAddress(controller.substringBeforeLast(':'), controller.substringAfterLast(':').toInt()), 0
        )
        server.createContext("/") { exchange ->
            connections.incrementAndGet()
            try {
                received.addAndGet(exchange.requestURI.toString().length +
                    exchange.requestHeaders.entries.sumOf { (k, v) -> k.length + v.sumOf { it.length } + 4 }.toLong())
                val path = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
                when {
                    secret.isNotEmpty() && exchange.requestHeaders.getFirst("Authorization") != "Bearer $secret" ->
                        reply(exchange, 401, JSONObject().put("message", "Unauthorized"))
                    path == listOf("proxies") -> {
                        val proxies = JSONObject()
                        for ((tag, outbound) in byTag) {
                            val type = outbound.optString("type")
                            val proxy = JSONObject()
                                .put("type", mapOf("urltest" to "URLTest", "selector" to "Selector")[type] ?: type)
                                .put("history", JSONArray(synchronized(history) { history[tag]?.toString() ?: "[]" }))
                            outbound.optJSONArray("outbounds")?.let { proxy.put("all", it) }
                            proxies.put(tag, proxy)
                        }
                        reply(exchange, 200, JSONObject().put("proxies", proxies))
                    }
                    path.size == 3 && path[0] == "group" && path[2] == "delay" &&
                        byTag[path[1]]?.optString("type") == "urltest" -> {
                        val timeout = query(exchange, "timeout")?.toIntOrNull() ?: 5000
                        val members = byTag[path[1]]!!.optJSONArray("outbounds") ?: JSONArray()
                        val delays = JSONObject()
                        for (i in 0 until members.length()) {
                            val member = byTag[members.getString(i)] ?: continue
                            val delay = connectDelay(member, timeout) ?: continue
                            synchronized(history) {
                                history.getOrPut(members.getString(i)) { JSONArray() }.put(JSONObject().put("delay", delay))
                            }
                            delays.put(members.getString(i), delay)
                        }
                        reply(exchange, 200, delays)
                    }
                    else -> reply(exchange, 404, JSONObject().put("message", "not found"))
                }
            } finally {
                connections.decrementAndGet()
            }
        }
        server.start()
        Log.i(TAG, "clash API on $controller")
        return server
    }

    /** Milliseconds (at least 1) of a TCP connect to the member's server, null when it fails. */
    private fun connectDelay(member: JSONObject, timeout: Int): Int? {
        val host = member.optString("server").ifEmpty { return null }
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, member.optInt("server_port")), timeout) }
            ((System.nanoTime() - start + 999_999) / 1_000_000).toInt()
        } catch (e: Exception) {
            null
        }
    }

    private fun query(exchange: HttpExchange, name: String) = exchange.requestURI.rawQuery.orEmpty().split('&')
        .firstOrNull { it.startsWith("$name=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        sent.addAndGet(bytes.size.toLong())
    }
}

class CommandClientOptions {
    var statusInterval = 0L
    private val commands = HashSet<Int>()

    fun addCommand(command: Int) { commands.add(command) }
    internal fun has(command: Int) = command in commands
}

class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    private var timer: Timer? = null

    fun connect() {
        val server = checkNotNull(Libbox.server) { "command server not reachable" }
        handler.connected()
        if (!options.has(1)) return
        var lastUp = server.received.get()
        var lastDown = server.sent.get()
        val runtime = Runtime.getRuntime()
        timer = Timer("libbox-status", true).apply {
            // statusInterval is taken as nanoseconds and turned into a period of at least 1 ms.
            // The first status is sent at once, and its up and down values are the change since
            // connect.
            scheduleAtFixedRate(0, maxOf(1L, options.statusInterval / 1_000_000)) {
                val up = server.received.get()
                val down = server.sent.get()
                handler.writeStatus(StatusMessage(runtime.totalMemory() - runtime.freeMemory(),
                    Thread.activeCount(), server.connections.get(), up - lastUp, down - lastDown, up, down))
                lastUp = up
                lastDown = down
            }
        }
    }

    fun disconnect() {
        timer?.cancel()
        timer = null
        handler.disconnected(null)
    }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun writeStatus(message: StatusMessage)
}
