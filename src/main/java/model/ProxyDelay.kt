package model

/** One member's measured delay in ms, as refreshProxyDelays collects it. */
data class ProxyDelay(val name: String, val delay: Int)
