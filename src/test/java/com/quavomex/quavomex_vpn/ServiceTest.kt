/*
 * Exercises QuavomexVpnService directly against the stub core and Robolectric's device. Each test
 * builds the service and sends it START and STOP intents through onStartCommand. The results are
 * read back from the broadcast states, notifications, the recorded VPN Builder settings, the
 * core's log lines and the clash API. In the shared config, one urltest member points at a
 * listening local socket and the other at a closed port, so one connects and one fails. Before
 * each test, Host.device grants consent and names wlan0 as the active interface.
 */
package com.quavomex.quavomex_vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.quavomex.quavomex_vpn.Host.START
import com.quavomex.quavomex_vpn.Host.STOP
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import netmonitor.NetworkMonitorState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServiceTest {
    /**
     * Stays open so the "fast" member's connect succeeds, until delayPollAndStatsRun closes it to
     * make every member fail.
     */
    private val listening = ServerSocket(0)
    /**
     * Bound to a free port and closed at once, so a connect to "down" fails and it never gets a
     * delay.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    private val config = """{
      "inbounds": [{"type": "tun", "mtu": 1500, "auto_route": true,
        "address": ["172.19.0.1/30", "fdfe:dcba:9876::1/126"], "route_address": ["10.0.0.0/8"],
        "include_package": ["com.example.allowed"], "exclude_package": ["com.example.blocked"]}],
      "outbounds": [{"type": "urltest", "tag": "auto", "outbounds": ["fast", "down"]},
        {"type": "http", "tag": "fast", "server": "127.0.0.1", "server_port": ${listening.localPort}},
        {"type": "http", "tag": "down", "server": "127.0.0.1", "server_port": $closedPort}]
    }"""

    @Before fun device() = Host.device()

    /**
     * Clearing earlier broadcasts lets Host.states and awaitStarted see only this start.
     * awaitStarted returns once the last broadcast is on or off, or after ten seconds.
     */
    private fun start(configJson: String): QuavomexVpnService {
        shadowOf(Host.app).clearBroadcastIntents()
        val svc = Robolectric.buildService(QuavomexVpnService::class.java).create().get()
        svc.onStartCommand(Intent(START).putExtra("config_json", configJson), 0, 1)
        Host.awaitStarted()
        return svc
    }

    private fun coreLog(text: String) = ShadowLog.getLogsForTag("libbox").any { it.msg == text }

    /**
     * Returns the HTTP status of a request to the service's API, and sends a bearer token only
     * when secret is not null.
     */
    private fun get(svc: QuavomexVpnService, path: String, secret: String?): Int {
        val conn = URL(svc.apiBaseUrl + path).openConnection() as HttpURLConnection
        secret?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn.responseCode
    }

    @Test fun startAppliesConfigAndStopReportsOffOnce() {
        val svc = start(config)
        assertEquals(listOf("connecting", "on"), Host.states())

        val nm = Host.app.getSystemService(NotificationManager::class.java)
        val text = { n: Notification -> n.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals("正在连接…", text(shadowOf(svc).lastForegroundNotification))
        val on = shadowOf(nm).getNotification(1001)
        assertEquals("加速已开启", text(on))
        assertEquals(listOf(on.channelId), nm.notificationChannels.map { it.id })

        val tun = ShadowVpnBuilder.last!!
        assertEquals(mapOf("session" to "Quavomex", "mtu" to 1500, "metered" to false), tun.settings)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        // The config routes IPv4 itself; IPv6 falls back to the default route.
        assertEquals(listOf("10.0.0.0/8", "::/0"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(listOf("com.example.allowed"), tun.allowed)
        assertEquals(listOf("com.example.blocked"), tun.disallowed)
        // The stub core's listener logs each default-interface update it gets, so this line shows
        // the service told it wlan0.
        assertTrue(coreLog("default interface: wlan0 (-1)"))

        // The config has no clash_api, yet the API answers at svc.apiBaseUrl and wants
        // svc.apiSecret, so the service supplies both to the core.
        assertEquals(401, get(svc, "/proxies", null))
        assertEquals(200, get(svc, "/proxies", svc.apiSecret))

        // A second START replaces the running core: the first one's client, API and TUN close.
        val firstApi = svc.apiBaseUrl
        val firstTun = tun.tun!!
        shadowOf(Host.app).clearBroadcastIntents()
        svc.onStartCommand(Intent(START).putExtra("config_json", config), 0, 2)
        Host.awaitStarted()
        // The client that logs as [21] disconnects with no message, which shows the first core's
        // command client was closed.
        assertTrue(ShadowLog.getLogsForTag("QuavomexStats").any { it.msg == "[21] disconnected: " })
        assertTrue(runCatching { URL("$firstApi/proxies").openConnection().connect() }.isFailure)
        assertFalse(firstTun.fileDescriptor.valid())

        svc.onStartCommand(Intent(STOP), 0, 3)
        // The repeated STOP must add no further state, so off appears once.
        svc.onStartCommand(Intent(STOP), 0, 4)
        assertEquals(listOf("connecting", "on", "off"), Host.states())

        // A STOP while the core is still starting leaves nothing running and "off" last.
        svc.onStartCommand(Intent(START).putExtra("config_json", config), 0, 5)
        svc.onStartCommand(Intent(STOP), 0, 6)
        // Joining every quavomex-libbox-start thread lets the start begun before STOP run its
        // course before the states are read.
        Thread.getAllStackTraces().keys.filter { it.name == "quavomex-libbox-start" }.forEach { it.join() }
        assertEquals("off", Host.states().last())
        // The shared callback field being null shows that no default-network callback is left
        // recorded after the late start.
        assertNull(NetworkMonitorState.networkCallback)
    }

    @Test fun delayPollAndStatsRun() {
        val svc = start(config)
        // Waits up to ten seconds for the delay timer's first poll to fill delayResults.
        Host.await { svc.delayResults.isNotEmpty() }
        val results = svc.delayResults
        // Only "fast" is listed, because the stub leaves out members whose connect fails and
        // "down" points at a closed port.
        assertEquals(listOf("fast"), results.map { it.name })
        // The stub rounds the connect time up to whole milliseconds, so even a local connect gives
        // at least 1.
        assertTrue(results[0].delay > 0)
        assertTrue(ShadowLog.getLogsForTag("QuavomexStats").any { it.msg.startsWith("[21] up=") })
        svc.onStartCommand(Intent(STOP), 0, 2)

        // A config with its own clash_api is polled there.
        val port = ServerSocket(0).use { it.localPort }
        // Inserts an experimental.clash_api block at the start of the JSON object, so the core
        // serves the API on the config's own port with secret s.
        val own = start(config.replaceFirst("{",
            """{"experimental": {"clash_api": {"external_controller": "127.0.0.1:$port", "secret": "s"}},"""))
        // Runs the poll directly instead of waiting for the timer.
        QuavomexVpnService.refreshProxyDelays(own)
        assertEquals(listOf("fast"), own.delayResults.map { it.name })

        // With no member answering, the poll keeps the previous results.
        listening.close()
        val polled = own.delayResults
        // Both members now fail to connect, so the stub answers with an empty delay object.
        QuavomexVpnService.refreshProxyDelays(own)
        assertEquals(polled, own.delayResults)
        own.onStartCommand(Intent(STOP), 0, 2)
    }

    @Test fun failuresReportErrorThenOff() {
        start("not json")
        assertEquals(listOf("connecting", "error", "off"), Host.states())

        // A non-null prepare result means consent is not held, and the failure is logged under the
        // service's own tag with the message checked below.
        ShadowVpnService.setPrepareResult(Intent())
        start(config)
        // Each start clears the broadcasts first, so the same three states are expected again.
        assertEquals(listOf("connecting", "error", "off"), Host.states())
        assertTrue(ShadowLog.getLogsForTag("QuavomexVpnService").any {
            it.throwable?.message == "android: missing vpn permission"
        })

        ShadowVpnService.setPrepareResult(null)
        val svc = start(config)
        // A revoke after a successful start adds error and then off.
        svc.onRevoke()
        assertEquals(listOf("connecting", "on", "error", "off"), Host.states())
    }

    @Test fun platformCallbacks() {
        val svc = Robolectric.buildService(QuavomexVpnService::class.java).create().get()
        val interfaces = svc.getInterfaces()
        // Drains the core-facing iterator by calling next until hasNext is false.
        val all = generateSequence { if (interfaces.hasNext()) interfaces.next() else null }.toList()
        assertTrue(all.any { it.name == "lo" && "127.0.0.1/8" in it.addresses })
        // Robolectric's protect() fails, as it does for a socket the VPN cannot protect.
        assertEquals("VpnService.protect(fd=5) failed",
            runCatching { svc.autoDetectInterfaceControl(5) }.exceptionOrNull()?.message)
    }

    @Test fun networkCallbackTellsDefaultInterface() {
        val svc = start(config)
        val network = ShadowNetwork.newInstance(7)
        Host.setInterface(network, "rmnet0")
        // Calls the registered callback directly, as the system would on a network change.
        NetworkMonitorState.networkCallback!!.onAvailable(network)
        assertTrue(coreLog("default interface: rmnet0 (-1)"))
        NetworkMonitorState.networkCallback!!.onLost(network)
        // Losing the network that was recorded as default is told to the core as an empty name
        // with index -1.
        assertTrue(coreLog("default interface:  (-1)"))
        svc.onStartCommand(Intent(STOP), 0, 2)
    }
}
