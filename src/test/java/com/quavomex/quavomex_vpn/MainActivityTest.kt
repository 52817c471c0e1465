/*
 * Checks the screen's round trip with the service. A START intent carrying config_json makes the
 * activity start the service with that extra intact. The delivered service's state then reaches
 * the TextView as on. Handing the STOP screen's service intent to the same service turns the text
 * to off.
 */
package com.quavomex.quavomex_vpn

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainActivityTest {
    @Test fun screenStartsAndStopsService() {
        Host.device()
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Host.START).putExtra("config_json", "{}")).setup().get()
        val state = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView

        val started = shadowOf(Host.app).peekNextStartedService()
        assertEquals("{}", started.getStringExtra("config_json"))
        val svc = Host.deliver()
        // State broadcasts reach the receiver only when the main looper is idled, so each poll
        // idles it before reading the text. The poll gives up after ten seconds, and the assertion
        // below then reports the failure.
        Host.await { shadowMainLooper().idle(); state.text.toString() == "on" }
        assertEquals("on", state.text.toString())

        Robolectric.buildActivity(MainActivity::class.java, Intent(Host.STOP)).setup()
        // The second screen's startService is only recorded, so its intent is passed to the
        // running service by hand.
        svc.onStartCommand(shadowOf(Host.app).nextStartedService, 0, 2)
        shadowMainLooper().idle()
        assertEquals("off", state.text.toString())
    }
}
