package support

/** Keeps the last VPN state and hands each one to the registered state channel. */
object VpnStateReporter {
    @Volatile var lastState = "off"
        private set
    @Volatile var channel: ((String) -> Unit)? = null

    fun report(state: String) {
        lastState = state
        channel?.invoke(state)
    }
}
