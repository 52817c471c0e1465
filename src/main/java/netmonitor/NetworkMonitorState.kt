package netmonitor

import android.net.ConnectivityManager
import android.net.Network
import io.nekohasekai.libbox.InterfaceUpdateListener

/** Network monitor state shared by the service and its network callback. */
object NetworkMonitorState {
    @Volatile var connectivityManager: ConnectivityManager? = null
    @Volatile var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile var defaultNetwork: Network? = null
    @Volatile var interfaceListener: InterfaceUpdateListener? = null
}
