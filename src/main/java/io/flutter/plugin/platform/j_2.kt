package io.flutter.plugin.platform

import android.net.VpnService

/** Builder settings that openTun applies on Android 10+ only. */
object j_2 {
    fun h(builder: VpnService.Builder) {
        builder.setMetered(false)
    }
}
