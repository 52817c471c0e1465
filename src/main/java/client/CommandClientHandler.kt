/*
 * Implements the core's command-client callbacks only as Logcat lines under the QuavomexStats tag,
 * each prefixed with the client id in brackets.
 */
package client

import android.util.Log
import com.quavomex.quavomex_vpn.QuavomexVpnService
import io.nekohasekai.libbox.StatusMessage

/** Stats handler of the core's command client: logs each status it gets. */
class CommandClientHandler(private val id: Int, svc: QuavomexVpnService) :
    io.nekohasekai.libbox.CommandClientHandler {

    override fun connected() {
        Log.i(TAG, "[$id] connected")
    }

    override fun disconnected(message: String?) {
        // A null message logs as an empty suffix, so a reasonless disconnect logs exactly "[id]
        // disconnected: " with a trailing space, which ServiceTest matches.
        Log.i(TAG, "[$id] disconnected: ${message ?: ""}")
    }

    override fun writeStatus(message: StatusMessage) {
        Log.i(TAG, "[$id] up=${message.uplink} down=${message.downlink} " +
            "total up=${message.uplinkTotal} down=${message.downlinkTotal} " +
            "connections=${message.connections} memory=${message.memory}")
    }

    private companion object {
        const val TAG = "QuavomexStats"
    }
}
