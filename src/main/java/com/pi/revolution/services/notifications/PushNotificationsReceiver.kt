package com.pi.revolution.services.notifications

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pi.revolution.R
import com.pi.revolution.ui.chat.ChatActivity
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.shadow.com.google.gson.JsonParser
import java.io.IOException
import java.net.URL

class PushNotificationsReceiver : FirebaseMessagingService() {
    companion object {
        var NOTIFICATION_ID_COUNTER: Int = 1

        private val notificationIds: MutableMap<String, Int> = mutableMapOf()
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)

        SendBird.registerPushTokenForCurrentUser(refreshedToken, object : SendBird.RegisterPushTokenWithStatusHandler {
            override fun onRegistered(status: SendBird.PushTokenRegistrationStatus?, e: SendBirdException?) {
                when {
                    e != null -> {
                        return
                    }
                    status == SendBird.PushTokenRegistrationStatus.PENDING -> {
                        // Registration is pending.
                    }
                    else -> {
                        // Registered successfully.
                    }
                }
            }
        })
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The SendBird payload arrives as a JSON string under the data key "sendbird".
        val sendbird = JsonParser().parse(remoteMessage.data["sendbird"]).asJsonObject
        val channelUrl = sendbird.getAsJsonObject("channel").get("channel_url").asString
        val channelType = sendbird.get("channel_type").asString
        // Stays empty for channel types other than the two handled below.
        var channelName: String? = ""

        when (channelType) {
            "group_messaging" -> {
                // A channel without a name, like a chat of two, is titled with the sender's name.
                channelName = sendbird.getAsJsonObject("channel").get("name")?.asString
                    ?: sendbird.getAsJsonObject("sender").get("name").asString
            }
            "messaging" -> {
                // Direct messages are titled with the sender's name rather than a channel name.
                channelName = sendbird.getAsJsonObject("sender").get("name").asString
            }
        }

        val notificationHandler = NotificationChannelHandler(this)
        val notificationBuilder = notificationHandler.getNotificationBuilder()

        // Set the profile image of the notification message sender.
        val senderBuilder = Person.Builder()
        senderBuilder.setName(channelName)
        val profileUrlString = sendbird.getAsJsonObject("sender").get("profile_url").asString
        // A blank or empty URL leaves the person without an icon.
        val hasProfileUrl = profileUrlString.let { it.isNotEmpty() && it.isNotBlank() }

        if (hasProfileUrl) {
            val profileUrl = URL(profileUrlString)
            // FCM calls onMessageReceived off the main thread, so this blocking download is
            // permitted here. An image that can't be read or decoded leaves the person without an
            // icon.
            val bitmapImage = try {
                profileUrl.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            bitmapImage?.let { senderBuilder.setIcon(IconCompat.createWithBitmap(it)) }
        }

        val person = senderBuilder.build()

        var stackBuilder = TaskStackBuilder.create(baseContext)
        val intent = Intent(baseContext, ChatActivity::class.java)
        intent.putExtra(ChatActivity.EXTRA_CHANNEL_ID, channelUrl)
        // PendingIntent matching ignores extras, so an action per channel stops FLAG_UPDATE_CURRENT
        // from overwriting the channel extra of another channel's notification.
        intent.action = "dummy_action $channelUrl"
        stackBuilder.addNextIntentWithParentStack(intent)

        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(resultPendingIntent)
        notificationBuilder.setSmallIcon(R.drawable.logo_notification)

        // Set message.
        val msg = if (sendbird.get("type").asString == "FILE") {
            "${sendbird.getAsJsonObject("sender").get("name").asString} sent a file"
        } else {
            sendbird.get("message").asString
        }

        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setStyle(NotificationCompat.MessagingStyle(person)
                .addMessage(NotificationCompat.MessagingStyle.Message(msg,
                        System.currentTimeMillis(),
                        person)))
        // Only used before API 26; from then on the channel's importance governs.
        notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT

        // One id per channel, so a later message in the same channel replaces its notification.
        // Ids live in the companion and reset when the process dies.
        val id = notificationIds.getOrPut(channelUrl) { NOTIFICATION_ID_COUNTER++ }
        notificationHandler.notify(id, notificationBuilder)
    }
}
