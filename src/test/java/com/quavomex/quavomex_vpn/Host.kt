package com.quavomex.quavomex_vpn

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * The device's VPN system under Robolectric: records what the service sets on its Builder and
 * establishes a real descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder
    /** session, mtu and metered, by name. */
    val settings = HashMap<String, Any>()
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val dnsServers = ArrayList<String>()
    val allowed = ArrayList<String>()
    val disallowed = ArrayList<String>()

    private fun record(action: () -> Unit): VpnService.Builder {
        action()
        last = this
        return real
    }

    @Implementation fun setSession(value: String) = record { settings["session"] = value }
    @Implementation fun setMtu(value: Int) = record { settings["mtu"] = value }
    @Implementation fun setMetered(value: Boolean) = record { settings["metered"] = value }
    @Implementation fun addAddress(address: String, prefix: Int) = record { addresses.add("$address/$prefix") }
    @Implementation fun addRoute(address: String, prefix: Int) = record { routes.add("$address/$prefix") }
    @Implementation fun addDnsServer(address: String) = record { dnsServers.add(address) }
    @Implementation fun addAllowedApplication(name: String) = record { allowed.add(name) }
    @Implementation fun addDisallowedApplication(name: String) = record { disallowed.add(name) }
    /** The descriptor that establish() returned. */
    var tun: ParcelFileDescriptor? = null
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tun = it }

    companion object {
        @Volatile var last: ShadowVpnBuilder? = null
    }
}

/** What the device does for the app here: consent, the network, and starting the service. */
object Host {
    const val START = "com.quavomex.vpn.START"
    const val STOP = "com.quavomex.vpn.STOP"
    val app: Application get() = RuntimeEnvironment.getApplication()
    val connectivity: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)

    /** VPN consent given and an active network on wlan0. */
    fun device() {
        ShadowVpnService.setPrepareResult(null)
        setInterface(connectivity.activeNetwork!!, "wlan0")
    }

    fun setInterface(network: Network, name: String) =
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = name })

    /** Hands the intent that the app started on to the service, as the system would. */
    fun deliver(): QuavomexVpnService = Robolectric.buildService(
        QuavomexVpnService::class.java, shadowOf(app).nextStartedService
    ).create().startCommand(0, 1).get()

    fun await(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** Waits for the broadcast of "on" or "off", which follows the reported state. */
    fun awaitStarted() = await {
        shadowOf(app).broadcastIntents.lastOrNull()?.getStringExtra("state") in setOf("on", "off")
    }

    /** The states broadcast to the app so far. */
    fun states() = shadowOf(app).broadcastIntents.map { it.getStringExtra("state") }
}
