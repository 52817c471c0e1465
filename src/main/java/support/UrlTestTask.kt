package support

import com.quavomex.quavomex_vpn.QuavomexVpnService
import java.util.TimerTask

/** The delay poll that startCore schedules. */
class UrlTestTask(private val svc: QuavomexVpnService) : TimerTask() {
    override fun run() = QuavomexVpnService.refreshProxyDelays(svc)
}
