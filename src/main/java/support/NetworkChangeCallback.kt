package support

import android.net.ConnectivityManager
import android.net.Network
import com.quavomex.quavomex_vpn.QuavomexVpnService
import netmonitor.NetworkMonitorState

/** Follows the default network and tells the core's listener its interface. */
class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        NetworkMonitorState.defaultNetwork = network
        QuavomexVpnService.instance?.notifyDefaultInterface(network)
    }

    override fun onLost(network: Network) {
        // Only the loss of the default network is told, as ("", -1).
        if (network != NetworkMonitorState.defaultNetwork) return
        NetworkMonitorState.defaultNetwork = null
        QuavomexVpnService.instance?.notifyDefaultInterface(null)
    }
}
