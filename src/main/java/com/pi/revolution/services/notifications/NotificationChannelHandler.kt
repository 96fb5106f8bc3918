/*
 * Posts notifications through a wrapped context. Construction registers the message channel on
 * Android O and later. Callers then take a builder, which defaults to that channel, fill it in,
 * and hand it with an id to notify, which builds the notification and posts it.
 */
package com.pi.revolution.services.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pi.revolution.R

class NotificationChannelHandler(ctx: Context) : ContextWrapper(ctx) {
    private val manager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    companion object {
        const val CHANNEL_DEFAULT: String = "general"
        const val CHANNEL_MESSAGE: String = "message"
    }

    init {
        // Notification channels exist only from Android O, so older versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannels(listOf(
                    NotificationChannel(CHANNEL_MESSAGE, getString(R.string.channel_message), NotificationManager.IMPORTANCE_HIGH)
            ))
        }
    }

    fun getNotificationBuilder(channelId: String = CHANNEL_MESSAGE): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, channelId)
    }

    fun notify(id: Int, notification: NotificationCompat.Builder) {
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, notification.build())
    }
}
