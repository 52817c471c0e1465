package support

import android.content.Intent
import com.quavomex.quavomex_vpn.QuavomexVpnService

/** The state channel: each reported state goes out as a broadcast to the app's own package. */
object ChannelSetup {
    const val ACTION_STATE = "com.quavomex.vpn.STATE"

    @Synchronized
    fun ensureRegistered() {
        if (VpnStateReporter.channel != null) return
        VpnStateReporter.channel = { state ->
            QuavomexVpnService.instance?.applicationContext?.let {
                it.sendBroadcast(Intent(ACTION_STATE).setPackage(it.packageName).putExtra("state", state))
            }
        }
    }
}
