/*
 * Runs the app's VPN as an Android VpnService that hosts the libbox core and also acts as its
 * PlatformInterface and CommandServerHandler. A START intent shows the foreground notification and
 * runs startCore on a background thread. startCore sets up libbox once, registers a network
 * monitor and starts a CommandServer with the config, injecting a local clash_api when the config
 * has none. It then connects a stats CommandClient and schedules a UrlTestTask timer. While
 * running, the core calls back into openTun, autoDetectInterfaceControl, getInterfaces and the
 * interface-monitor methods, and refreshProxyDelays turns clash_api replies fetched by fetchJson
 * into delayResults. startCore and stopVpn share the service's lock and the stopping flag, so
 * teardown runs once per start and waits for a start in progress.
 */
package com.quavomex.quavomex_vpn

import client.CommandClientHandler
import model.ProxyDelay
import netmonitor.NetworkMonitorState
import notification.NotificationHelper
import support.ChannelSetup
import support.NetworkChangeCallback
import support.StringIteratorAdapter
import support.UrlTestTask
import support.VpnStateReporter

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import go.Seq

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Timer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * QuavomexVpnService — 穿山甲 VPN Service
 *
 * openTun() は ParcelFileDescriptor.getFd()（int）を返し、
 * detachFd() は使わない。
 *
 * 生命周期：
 *   onStartCommand(START) → startCore()
 *   onStartCommand(STOP)  → stopVpn() でサービス終了
 *   onDestroy()           → クリーンアップ
 *   onRevoke()            → システムによる権限取り消し
 */
class QuavomexVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    companion object {
        private const val TAG = "QuavomexVpnService"
        /**
         * The same id is passed to startForeground and to the later notify in startCore, so the
         * connected text replaces the connecting text in one notification.
         */
        private const val NOTIFICATION_ID = 1001

        /** 現在のActiveインスタンス（static） */
        @Volatile var instance: QuavomexVpnService? = null
            /**
             * Only the service writes this: onCreate sets it and onDestroy clears it, so it is
             * null before the first create and after destruction.
             */
            private set

        /** /proxies の history と /group/<name>/delay から delayResults をセット */
        fun refreshProxyDelays(svc: QuavomexVpnService) {
            // /proxies を一度だけ叩き、全 proxy の history を取り出す
            val root = svc.fetchJson("/proxies") ?: return

            // 1. history.last().delay から URLTest/Fallback グループの子マップを構築
            val updated = ArrayList<ProxyDelay>()
            // proxiesObj maps each proxy or group name to its object. If it is missing, both
            // passes find nothing and delayResults keeps its previous value.
            val proxiesObj = root.optJSONObject("proxies")
            if (proxiesObj != null) {
                val keys = proxiesObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val p = proxiesObj.optJSONObject(k) ?: continue
                    val t = p.optString("type")
                    // Only URLTest and Fallback groups are read. Their members under "all" are
                    // looked up by name in the same map, so a member that has no entry of its own
                    // is skipped.
                    if (t != "URLTest" && t != "Fallback") continue
                    val all = p.optJSONArray("all") ?: continue
                    for (i in 0 until all.length()) {
                        val childName = all.optString(i)
                        val child = proxiesObj.optJSONObject(childName) ?: continue
                        val hist = child.optJSONArray("history") ?: continue
                        if (hist.length() == 0) continue
                        // Only the newest history entry counts. With history
                        // [{delay:210},{delay:120}], the child is recorded with 120. A missing or
                        // zero delay records nothing.
                        val last = hist.optJSONObject(hist.length() - 1)
                        val delay = last?.optInt("delay", 0) ?: 0
                        // A proxy that belongs to two such groups is added once per group, so it
                        // can appear twice in this list.
                        if (delay > 0) updated.add(ProxyDelay(name = childName, delay = delay))
                    }
                }
            }
            // The list replaces the field only when non-empty, so an API that returns no history
            // leaves the last results visible.
            if (updated.isNotEmpty()) svc.delayResults = updated

            // 2. 各 URLTest/Fallback グループに対して /group/<name>/delay を叩く
            val groupNames = ArrayList<String>()
            // A second walk over the same keys collects the group names for the live delay test.
            if (proxiesObj != null) {
                val groupKeys = proxiesObj.keys()
                while (groupKeys.hasNext()) {
                    val n = groupKeys.next()
                    val p = proxiesObj.optJSONObject(n) ?: continue
                    val t = p.optString("type")
                    if (t == "URLTest" || t == "Fallback") groupNames.add(n)
                }
            }
            val list = ArrayList<ProxyDelay>()
            for (name in groupNames) {
                // 特殊グループ (GLOBAL) はスキップ
                if (name == "GLOBAL") continue
                // The name is URI-encoded for the path, and timeout=5000 is passed to the API as
                // its own per-test limit. A group whose request fails or returns a non-200 status
                // is skipped, and the loop moves on to the next group.
                val delays = svc.fetchJson(
                    "/group/${Uri.encode(name)}/delay?url=http%3A%2F%2Fwww.gstatic.com%2Fgenerate_204&timeout=5000"
                ) ?: continue
                val delayKeys = delays.keys()
                while (delayKeys.hasNext()) {
                    val k = delayKeys.next()
                    val v = delays.opt(k)
                    // The reply maps member names to delays, either as a bare number or as an
                    // object with a delay field. For {"a":95,"b":{"delay":80},"c":"x"}, this gives
                    // a=95 and b=80, and c becomes 0.
                    val delay = when (v) {
                        is Number -> v.toInt()
                        is JSONObject -> v.optInt("delay", 0)
                        else -> 0
                    }
                    // Zero and negative delays are dropped, so timed-out members do not appear in
                    // the results.
                    if (delay > 0) list.add(ProxyDelay(name = k, delay = delay))
                }
            }
            // The results of all groups that answered replace the history-based list from step 1.
            if (list.isNotEmpty()) svc.delayResults = list
        }
    }

    // ── 内部状態 ──────────────────────────────────────────────────

    @Volatile private var commandServer: CommandServer? = null
    /**
     * Holds the stats client connected in startCore. It is disconnected before a replacement core
     * starts and in stopVpn.
     */
    @Volatile private var commandClient: CommandClient? = null
    /**
     * Owns the TUN file descriptor that openTun hands to the core as a raw int. Closing it here,
     * in stopVpn or when a new TUN is opened, releases the interface.
     */
    @Volatile private var tunDescriptor: ParcelFileDescriptor? = null

    /** URLTest/Fallback派の遅延を定期取得するTimer */
    private var urlTestTimer: Timer? = null

    /**
     * Per service instance: a new service object runs Libbox.setup again on its first start.
     */
    private var libboxSetup = false

    @Volatile var outboundMode: String = "auto"
    /**
     * Always replaced by a new list rather than changed in place, so a reader on another thread
     * sees either the old list or the new one whole.
     */
    @Volatile var delayResults: List<ProxyDelay> = emptyList()

    /**
     * clash_api の HTTP ベース URL（"http://127.0.0.1:<port>"）
     * startCore() で設定。
     */
    @Volatile var apiBaseUrl: String = ""
    /**
     * An empty secret means fetchJson sends no Authorization header.
     */
    @Volatile var apiSecret: String = ""
    @Volatile var lastConfig: String = ""

    /**
     * True from the first stopVpn until the next START action. startCore checks it so that a start
     * that lost the race to a stop does nothing.
     */
    private val stopping = AtomicBoolean(false)

    // =============================================================
    // VpnService callbacks
    // =============================================================

    override fun onCreate() {
        // The gomobile runtime gets the application context here, before any libbox call can
        // happen in startCore.
        super.onCreate()
        instance = this
        // go.Seq.setContext() を init 直後に呼ぶ
        Seq.setContext(applicationContext)

        // 通知チャンネル確保 (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification must name a registered channel, so the channel
            // is created before startForeground can use it.
            ChannelSetup.ensureRegistered()
            val channel = NotificationHelper.createChannel()
            NotificationHelper.configureChannel(channel)
            NotificationHelper.applyChannelDefaults(channel)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        // stopVpn returns at once if a stop already ran, so destroying after an explicit stop does
        // not tear down twice.
        stopVpn()
        instance = null
        super.onDestroy()
    }

    override fun onRevoke() {
        // 他のVPNが起動したり、ユーザーが設定からVPN解除した場合
        Log.w(TAG, "onRevoke: permission revoked by system")
        // "error" is reported first. If this is the first stop, stopVpn then reports "off", so
        // observers see error followed by off.
        VpnStateReporter.report("error")
        stopVpn()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which the system can deliver when it restarts a sticky service, matches
        // neither action and is answered with START_NOT_STICKY.
        var result = START_NOT_STICKY
        when (intent?.action) {
            "com.quavomex.vpn.START" -> {
                val configJson = intent?.getStringExtra("config_json") ?: "{}"
                // Cleared before the thread starts, so the stop that follows this start can run
                // its teardown.
                stopping.set(false)
                // The notification is posted on the calling thread before any core work. The slow
                // setup then runs on its own thread, since onStartCommand runs on the main thread.
                startForeground(NOTIFICATION_ID, buildNotification("正在连接…"))
                VpnStateReporter.report("connecting")
                val thread = Thread {
                    try {
                        startCore(configJson)
                    } catch (e: Exception) {
                        Log.e(TAG, "startCore failed", e)
                        VpnStateReporter.report("error")
                        // A failed start tears down whatever part was already built and ends with
                        // the "off" report.
                        stopVpn()
                    }
                }
                thread.name = "quavomex-libbox-start"
                thread.start()
                // Only a START asks the system to recreate the service after it is killed.
                result = START_STICKY
            }
            "com.quavomex.vpn.STOP" -> stopVpn()
        }
        return result
    }

    // =============================================================
    // stopVpn() — 単一のクリーンアップ
    // =============================================================

    @Synchronized
    private fun stopVpn() {
        // Holds the service's lock, so a stop that comes while startCore runs waits for it and
        // then tears down what it started.
        // Teardown runs at most once per start. onDestroy, onRevoke, serviceStop, the STOP action
        // and a failed startCore all land here, and only the first caller gets past this check.
        // The START action resets the flag.
        if (!stopping.compareAndSet(false, true)) return
        Log.i(TAG, "doStop")

        // 1. 遅延取得タイマー停止
        try { urlTestTimer?.cancel() } catch (_: Exception) {}
        // The timer stops first, so no delay poll hits the API while it is shutting down.
        urlTestTimer = null

        // 2. CommandClient 切断
        try { commandClient?.disconnect() } catch (_: Exception) {}
        // Each step sits in its own try block, so a failure in one still lets the later steps run.
        commandClient = null

        // 3. CommandServer 停止
        try { commandServer?.closeService() } catch (e: Exception) { Log.w(TAG, "closeService: $e") }
        try { commandServer?.close()        } catch (e: Exception) { Log.w(TAG, "close: $e") }
        // closeService stops the running core and close shuts the server. A failure in either is
        // logged and teardown continues.
        commandServer = null

        // 4. ネットワークコールバック登録解除
        val cm = NetworkMonitorState.connectivityManager
        val cb = NetworkMonitorState.networkCallback
        // The callback is unregistered only if it was registered through startCore. The shared
        // fields are cleared so that the next start registers a fresh callback.
        if (cm != null && cb != null) {
            try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
        NetworkMonitorState.networkCallback    = null
        NetworkMonitorState.connectivityManager = null
        // Clearing defaultNetwork means a monitor started later reports no default interface until
        // the network callback sets a new one.
        NetworkMonitorState.defaultNetwork      = null

        // 5. TUN close
        try { tunDescriptor?.close() } catch (_: Exception) {}
        // The TUN descriptor is closed only after the core service has been closed.
        tunDescriptor = null

        // 6. フォアグラウンドサービス停止
        stopForeground(true)
        // stopForeground(true) removes the notification. stopSelf ends the service, which leads to
        // onDestroy calling stopVpn again, and that call returns at the stopping check.
        stopSelf()

        VpnStateReporter.report("off")
    }

    // =============================================================
    // PlatformInterface 実装
    // sing-box が VPN に対して必要とするコールバック群
    // =============================================================

    /**
     * openTun: sing-box が TUN デバイスを開こうとするときに呼ばれる。
     *
     * VpnService.Builder で TUN インターフェースを構築し、生の fd (int) を返す。
     * detachFd() は呼ばず、.getFd() (→ .fd) を使い、tunDescriptor フィールドで参照を保持する。
     */
    override fun openTun(options: TunOptions): Int {
        // prepare returns an intent while the app lacks VPN consent. Throwing here makes the
        // core's TUN setup fail instead of calling establish.
        if (prepare(this) != null) {
            throw Exception("android: missing vpn permission")
        }

        val builder = Builder()
            .setSession("Quavomex")
            .setMtu(options.mtu)

        // Android 10+ (API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from Android 10, so older systems keep the platform default.
            builder.setMetered(false)
        }

        // ─── IPv4 アドレス ──────────────────────────────────────
        val inet4 = options.inet4Address
        // Every address the core asks for is added with its prefix, so the TUN can carry both IPv4
        // and IPv6 at once.
        while (inet4.hasNext()) {
            val addr = inet4.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        // ─── IPv6 アドレス ──────────────────────────────────────
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val addr = inet6.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        // ─── 経路設定 ───────────────────────────────────────────
        if (options.autoRoute) {
            // DNS サーバー設定 — getValue() は String型のnullableを返す
            try {
                // A missing or empty DNS address adds no DNS server. Any error here is only
                // logged, so the TUN still opens.
                val dns = options.dnsServerAddress?.value
                if (!dns.isNullOrEmpty()) builder.addDnsServer(dns)
            } catch (e: Exception) {
                Log.w(TAG, "addDnsServer: $e")
            }

            // 全IPv4トラフィックをTUN経由に
            val inet4Route = options.inet4RouteAddress
            if (inet4Route.hasNext()) {
                while (inet4Route.hasNext()) {
                    val r = inet4Route.next()
                    builder.addRoute(r.address(), r.prefix())
                }
            } else if (options.inet4Address.hasNext()) {
                builder.addRoute("0.0.0.0", 0)
            }

            // 全IPv6トラフィックをTUN経由に
            val inet6Route = options.inet6RouteAddress
            if (inet6Route.hasNext()) {
                while (inet6Route.hasNext()) {
                    val r = inet6Route.next()
                    builder.addRoute(r.address(), r.prefix())
                }
            } else if (options.inet6Address.hasNext()) {
                // The same fallback holds for IPv6: ::/0 is added only when an IPv6 address is set
                // and the core gave no IPv6 routes.
                builder.addRoute("::", 0)
            }

            // ─── 含めるパッケージ ──────────────────────────────────
            // StringIterator には hasNext()/next() があり、Kotlin の Iterator ではないため
            // while で直接回す (for 構文は使えない)
            val include = options.includePackage
            // Each package is tried on its own. One that cannot be added, for example because it
            // is not installed, is logged and skipped, and the rest still apply.
            while (include.hasNext()) {
                try { builder.addAllowedApplication(include.next()) }
                catch (e: Exception) { Log.w(TAG, "allow app: $e") }
            }

            // ─── 除外パッケージ ────────────────────────────────────
            val exclude = options.excludePackage
            // Disallowed packages bypass the TUN. As with the allowed list, nothing is applied
            // unless autoRoute is set.
            while (exclude.hasNext()) {
                try { builder.addDisallowedApplication(exclude.next()) }
                catch (e: Exception) { Log.w(TAG, "disallow app: $e") }
            }
        }

        // ─── establish() で TUN インターフェースを開く ───────────
        val pfd = builder.establish()
            ?: throw Exception("establish() returned null — 未授权或已被撤销")

        // detachFd() ではなく getFd() を使う — pfd の所有権を維持する
        // The new TUN replaces one a previous start opened, which is closed here.
        try { tunDescriptor?.close() } catch (_: Exception) {}
        // The field keeps the ParcelFileDescriptor, so the fd stays owned and open here and is
        // closed in stopVpn. The int returned below is only a borrowed handle.
        tunDescriptor = pfd
        Log.i(TAG, "openTun: fd=${pfd.fd}, mtu=${options.mtu}")
        return pfd.fd
    }

    /**
     * autoDetectInterfaceControl: sing-box がアウトバウンド接続に使う
     * ソケットに対して protect(fd) を呼び、VPN をバイパスさせる。
     * 失敗時は例外を投げる。
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        // protect takes the socket out of the VPN's routing, so the core's own outbound traffic
        // does not loop back into the TUN. A false result becomes an exception for the core to
        // see.
        if (!protect(fd)) {
            throw Exception("VpnService.protect(fd=$fd) failed")
        }
    }

    // ─────────────────────────────────────────────────────────────
    // ネットワークインターフェース監視
    // ─────────────────────────────────────────────────────────────

    override fun findConnectionOwner(
        network: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int
    ): ConnectionOwner {
        // 未対応
        throw Exception("findConnectionOwner not supported")
    }

    /**
     * Builds a snapshot of the host's interfaces for the core. An exception while listing ends the
     * loop, and the interfaces gathered so far are still returned.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val box = io.nekohasekai.libbox.NetworkInterface()
                box.name  = intf.name
                box.index = intf.index

                // If reading the MTU fails, the interface is still reported, with its MTU left
                // unset.
                runCatching { box.setMTU(intf.mtu) }

                // アドレス収集 (IPv4/IPv6)
                val addrs = intf.interfaceAddresses.mapNotNull { ia ->
                    val host = ia.address?.hostAddress ?: return@mapNotNull null
                    // The zone suffix is cut from scoped IPv6 addresses: fe80::1%wlan0 with prefix
                    // 64 becomes fe80::1/64.
                    val clean = if (host.indexOf('%') == -1) host
                                else host.substring(0, host.indexOf('%'))
                    "$clean/${ia.networkPrefixLength.toInt()}"
                }
                box.setAddresses(StringIteratorAdapter(addrs.iterator(), 1))

                // フラグ
                var flags = 0
                runCatching {
                    // An interface that is up gets both IFF_UP and IFF_RUNNING. If a query throws,
                    // the flags already set are kept.
                    if (intf.isUp)             flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                    if (intf.isLoopback)       flags = flags or OsConstants.IFF_LOOPBACK
                    if (intf.isPointToPoint)   flags = flags or OsConstants.IFF_POINTOPOINT
                    if (intf.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                }
                box.setFlags(flags)

                // インターフェース種別
                box.type = 3
                result.add(box)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getInterfaces: $e")
        }
        return StringIteratorAdapter(result.iterator(), 0)
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is kept in shared state so that later default-network changes can reach it
        // through notifyDefaultInterface.
        NetworkMonitorState.interfaceListener = listener
        // 既知のデフォルトネットワークを即座に通知する
        notifyDefaultInterface(NetworkMonitorState.defaultNetwork)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Once the listener is cleared, notifyDefaultInterface returns without doing anything.
        NetworkMonitorState.interfaceListener = null
    }

    // ─────────────────────────────────────────────────────────────
    // その他のコールバック
    // ─────────────────────────────────────────────────────────────

    override fun usePlatformAutoDetectInterfaceControl() = true

    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        // Reports system proxy support as unavailable and disabled, and setSystemProxyEnabled
        // below ignores requests.
        status.available = false
        status.enabled   = false
        return status
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) { /* 未対応 */ }
    override fun includeAllNetworks(): Boolean                   = false
    override fun localDNSTransport(): LocalDNSTransport?         = null

    override fun readWIFIState(): WIFIState? = null // 未実装

    /**
     * A stop the core asks for takes the same single teardown path as the STOP action.
     */
    override fun serviceStop() { stopVpn() }
    override fun serviceReload() {
        Log.d(TAG, "serviceReload")
    }
    override fun systemCertificates(): StringIterator = StringIteratorAdapter(
        emptyList<String>().iterator(), 1
    )

    override fun clearDNSCache()      {} // 未対応
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        // libbox が送る通知はログ出力のみ
        Log.d(TAG, "libbox notification: ${notification.title} / ${notification.body}")
    }
    override fun underNetworkExtension(): Boolean = false
    /**
     * procfs is used only below Android 10.
     */
    override fun useProcFS(): Boolean             = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun writeDebugMessage(message: String?) {
        Log.d("sing-box", message ?: "")
    }

    // =============================================================
    // 内部ヘルパー
    // =============================================================

    /** clash_api に対して GET リクエストを送りJSON を返す。失敗時は null */
    internal fun fetchJson(path: String): JSONObject? {
        return try {
            // Every request goes to the clash_api address chosen in startCore, with 8-second
            // connect and read timeouts.
            val conn = URL(apiBaseUrl + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout    = 8000
            conn.requestMethod = "GET"
            if (apiSecret.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $apiSecret")
            }
            // Any status other than 200 yields null, like a network error or a body that is not
            // JSON.
            if (conn.responseCode != 200) {
                conn.disconnect(); return null
            }
            // body を読み取る => disconnect (use で確実にclose)
            val body = conn.inputStream.bufferedReader().use { r ->
                val sw = StringWriter()
                val buf = CharArray(8192)
                var n: Int
                // The body is read in 8 KB chunks until read returns -1, and the reader closes at
                // the end of use.
                while (r.read(buf).also { n = it } >= 0) sw.write(buf, 0, n)
                sw.toString()
            }
            conn.disconnect()
            JSONObject(body)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * デフォルトネットワークのインターフェース名と index をリスナーに通知する。
     * インターフェース名が取れるまで 100ms 間隔で最大 10 回リトライする。
     */
    internal fun notifyDefaultInterface(network: Network?) {
        // With no listener registered, nothing is reported.
        val listener = NetworkMonitorState.interfaceListener ?: return
        if (network == null) {
            // A missing network is reported as an empty name with index -1.
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        val cm = NetworkMonitorState.connectivityManager ?: return
        // The link properties may not name the interface yet. Each miss waits 100 ms, so a caller
        // can block for about one second before the warning below.
        repeat(10) {
            val name = cm.getLinkProperties(network)?.interfaceName
            if (name == null) {
                try { Thread.sleep(100L) } catch (_: InterruptedException) {}
                return@repeat
            }
            var index = -1
            // If the name cannot be resolved to a local interface, the update is still sent, with
            // index -1.
            try {
                val byName = NetworkInterface.getByName(name)
                if (byName != null) index = byName.index
            } catch (_: Exception) {}
            listener.updateDefaultInterface(name, index, false, false)
            return
        }
        Log.w("QuavomexNetMonitor", "notifyUpdate: interface name unavailable after retries")
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity. The intent is immutable, as newer Android
        // versions require.
        val appIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // From Android 8 the builder comes from NotificationHelper, which ties it to the
        // registered channel. Older versions use the plain builder.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationHelper.builderFor(this)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)

        return builder
            .setContentTitle("穿山甲")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(appIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * startCore(configJson) — sing-box CommandServer を起動してカーネルのセットアップを行う。
     *
     * Libbox.setup() → ネットワーク監視 → CommandServer.start() →
     * startOrReloadService() → CommandClient.connect()
     */
    @Synchronized
    internal fun startCore(configJson: String) {
        // A stop that came before this thread got the lock has already reported "off".
        if (stopping.get()) return
        // ─── Libbox.setup() — 1回だけ ──────────────────────────────
        if (!libboxSetup) {
            // The base and working directories are both the app's private files directory, and
            // temporary files go to the cache directory.
            val basePath    = filesDir.absolutePath        // /data/user/0/.../files
            val workingPath = filesDir.absolutePath
            val tempPath    = cacheDir.absolutePath

            Libbox.setup(
                SetupOptions().apply {
                    this.basePath    = basePath
                    this.workingPath = workingPath
                    this.tempPath    = tempPath
                }
            )
            // Set only after setup returns, so a setup that throws is attempted again on the next
            // start.
            libboxSetup = true
            Log.i(TAG, "Libbox.setup done (base=$basePath)")
        }

        // ③ NetworkMonitor を起動 (未登録のときだけ)
        // Registers only when no callback exists. stopVpn clears it, so every start after a stop
        // registers again.
        if (NetworkMonitorState.networkCallback == null) {
            // The manager is stored before registering, so that notifyDefaultInterface can read it
            // during this call.
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            NetworkMonitorState.connectivityManager = cm
            val callback = NetworkChangeCallback()
            NetworkMonitorState.networkCallback = callback
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            try {
                // If registering fails, it is logged and the start goes on without change
                // callbacks.
                cm.registerNetworkCallback(request, callback)
            } catch (e: Exception) {
                Log.e("QuavomexNetMonitor", "registerNetworkCallback failed: $e")
            }
            // The current active network is reported at once rather than waiting for the first
            // callback.
            val active = cm.activeNetwork
            if (active != null) {
                NetworkMonitorState.defaultNetwork = active
                notifyDefaultInterface(active)
            }
        }

        // A START while connected replaces the running core, so its client and server close first.
        try { commandClient?.disconnect() } catch (_: Exception) {}
        // The old core is closed before the new server is created, so two cores never run side by
        // side in this service.
        try { commandServer?.closeService(); commandServer?.close() } catch (e: Exception) { Log.w(TAG, "close: $e") }

        // ④ CommandServer を Libbox.newCommandServer() で生成
        val server = Libbox.newCommandServer(this, this)
        // ⑤ CommandServer を起動
        server.start()
        // The server is recorded only after start succeeds, so a start that throws leaves nothing
        // new for stopVpn to close.
        commandServer = server

        // ─── clash_api 用ポートをランダム選択 ────────────────────────
        val port    = (20000..60000).random()
        val secret  = UUID.randomUUID().toString()
        apiBaseUrl  = "http://127.0.0.1:$port"
        apiSecret   = secret

        // ─── config JSON に clash_api を注入 ──────────────────────
        val injected: String = run {
            try {
                val obj = JSONObject(configJson)
                val exp = obj.optJSONObject("experimental") ?: JSONObject()
                // An existing clash_api in the config is kept as it is. Only a config without one
                // gets the random loopback port and secret.
                if (!exp.has("clash_api")) {
                    exp.put("clash_api", JSONObject().apply {
                        put("external_controller", "127.0.0.1:$port")
                        put("secret", secret)
                    })
                } else {
                    // The core serves the config's own clash_api, so the delay polls go there.
                    val api = exp.getJSONObject("clash_api")
                    apiBaseUrl = "http://" + api.optString("external_controller")
                    apiSecret  = api.optString("secret")
                }
                if (!exp.has("cache_file")) {
                    // A cache file is enabled only when the config does not configure one itself.
                    exp.put("cache_file", JSONObject().apply { put("enabled", true) })
                }
                obj.put("experimental", exp)
                obj.toString()
            } catch (e: Exception) {
                Log.w(TAG, "injectClashApi failed: $e")
                // If the config does not parse as JSON, it goes to the core unchanged, without the
                // injected sections.
                configJson
            }
        }

        // ─── CommandServer.startOrReloadService(configContent, options) ──
        server.startOrReloadService(injected, OverrideOptions())
        Log.i(TAG, "sing-box service started")

        // ─── CommandClient に接続して stats Handler を起動 ────────────────
        try {
            val opts = CommandClientOptions()
            opts.statusInterval = 1_000_000_000L // 1秒間隔 (ナノ秒)
            // Command ids 1 and 2 are subscribed on the client.
            opts.addCommand(1)
            opts.addCommand(2)
            val client = Libbox.newCommandClient(
                CommandClientHandler(21, this), opts
            )
            // The client is recorded only after connect succeeds.
            client.connect()
            commandClient = client
            Log.i(TAG, "stats CommandClient connected")

            // 遅延取得タイマー (3 秒後から 8 秒間隔)
            urlTestTimer?.cancel()
            val timer = Timer("quavomex-urltest", true)
            // The timer thread is a daemon. The first run comes after 3 seconds and then one every
            // 8 seconds, and stopVpn cancels it.
            timer.scheduleAtFixedRate(UrlTestTask(this), 3000, 8000)
            urlTestTimer = timer
        } catch (e: Exception) {
            // A failed stats client only loses stats and delay polling. The VPN itself stays up
            // and is still reported as on.
            Log.w(TAG, "stats CommandClient failed: $e")
        }

        // 通知を更新
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification("加速已开启"))

        // "on" is reported only after the core service has started.
        VpnStateReporter.report("on")
    }
}
