/*
 * Drives one whole session end to end and prints what happened instead of asserting it. The screen
 * is launched with START and the config file from the config system property, and the started
 * service is delivered by hand. The test then waits until the reported state is on or off and lets
 * the delay timer run once. It prints both notifications, the TUN settings recorded by
 * ShadowVpnBuilder, the delay results and the default-interface lines the core logged. Last, a
 * STOP screen is launched and its service intent is fed to the same service.
 */
package com.quavomex.quavomex_vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import support.VpnStateReporter

/**
 * Starts the app as a device would, with Robolectric as the host:
 * mvn -q test -Dtest=AppRun -Dconfig=example/config.json
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppRun {
    @Test fun run() {
        // Without -Dconfig the path is resolved against the working directory.
        val config = File(System.getProperty("config") ?: "example/config.json").readText()
        Host.device()
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Host.START).putExtra("config_json", config)).setup().get()
        val view = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        val shown = mutableListOf(view.text.toString())
        // Idling the main looper delivers pending state broadcasts to the screen's receiver, and
        // only a text that differs from the last recorded one is added, so shown lists each change
        // once.
        val watch = {
            shadowMainLooper().idle()
            if (view.text.toString() != shown.last()) shown.add(view.text.toString())
        }

        val svc = Host.deliver()
        watch()
        // Host.await gives up after ten seconds without failing, so a start that never settles
        // still runs on to the prints.
        Host.await { watch(); VpnStateReporter.lastState in setOf("on", "off") }
        Thread.sleep(4000) // the delay timer's first run
        watch()

        val text = { n: Notification? -> n?.extras?.getString(Notification.EXTRA_TEXT) }
        val tun = ShadowVpnBuilder.last
        println("notifications: ${text(shadowOf(svc).lastForegroundNotification)}, " +
            text(shadowOf(svc.getSystemService(NotificationManager::class.java)).getNotification(1001)))
        println("tun: ${tun?.settings} addresses=${tun?.addresses} routes=${tun?.routes} " +
            "dns=${tun?.dnsServers} allowed=${tun?.allowed} disallowed=${tun?.disallowed}")
        println("delayResults: ${svc.delayResults}")
        // These lines come from the stub core's listener, which logs every default-interface
        // update under the libbox tag.
        println("core told: " + ShadowLog.getLogsForTag("libbox").filter { "default interface" in it.msg }.map { it.msg })

        Robolectric.buildActivity(MainActivity::class.java, Intent(Host.STOP)).setup()
        // Robolectric only records startService calls, so the STOP intent that the second screen
        // started is taken and passed to the running service by hand, as start id 2.
        svc.onStartCommand(shadowOf(Host.app).nextStartedService, 0, 2)
        watch()
        println("screen showed: $shown")
        println("final state: ${VpnStateReporter.lastState}")
    }
}
