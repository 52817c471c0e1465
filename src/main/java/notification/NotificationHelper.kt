package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The app's one notification channel (Android 8+). */
object NotificationHelper {
    private const val CHANNEL_ID = "quavomex_vpn"

    fun createChannel() = NotificationChannel(CHANNEL_ID, "加速状态", NotificationManager.IMPORTANCE_LOW)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = "显示穿山甲加速的连接状态"
        channel.setShowBadge(false)
    }

    /** The notification is ongoing, so it makes no sound, vibration or light. */
    fun applyChannelDefaults(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.enableLights(false)
    }

    fun builderFor(context: Context) = Notification.Builder(context, CHANNEL_ID)
}
