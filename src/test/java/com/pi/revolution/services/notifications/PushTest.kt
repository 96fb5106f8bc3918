/*
 * Checks PushNotificationsReceiver: a new FCM token reaches the chat server for the connected
 * user, and each incoming SendBird payload becomes a MessagingStyle notification. push() builds
 * the "sendbird" JSON by string templates, dropping the channel name when it is null. The tests
 * read the notifications back from the shadow NotificationManager and fire one content intent to
 * see which chat it opens.
 */
package com.pi.revolution.services.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.pi.revolution.AppTest
import com.pi.revolution.ui.chat.ChatActivity
import com.sendbird.android.SendBirdServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {

    /**
     * image defaults to a blank profile URL. Fields go into the JSON without escaping, so test
     * values must not contain quotes.
     */
    private fun push(type: String, url: String, name: String?, sender: String, kind: String, text: String, image: String = " ") =
        RemoteMessage(Bundle().apply {
            putString("sendbird", """{"channel_type":"$type","type":"$kind","message":"$text",
                "channel":{"channel_url":"$url"${name?.let { ",\"name\":\"$it\"" } ?: ""}},"sender":{"name":"$sender","profile_url":"$image"}}""")
        })

    @Test
    fun registersNewTokenAndNotifiesOncePerChannel() {
        val me = signIn("+14155550170")
        connect()
        val receiver = Robolectric.buildService(PushNotificationsReceiver::class.java).create().get()
        receiver.onNewToken("fcm-token-1")
        // onNewToken registers asynchronously, so the server's token list is polled.
        waitUntil { SendBirdServer.getPushTokens(me.messagingId) == listOf("fcm-token-1") }

        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        receiver.onMessageReceived(push("group_messaging", "ch-1", "Team", "Ann", "MESG", "hello"))
        // Both pushes go to ch-1, and only one notification is asserted for it, showing the later
        // text "again" under the channel name "Team".
        receiver.onMessageReceived(push("group_messaging", "ch-1", "Team", "Bob", "MESG", "again"))
        // ch-2 has an empty name, so the notification is named after the sender, and a FILE push
        // reads "Cy sent a file".
        receiver.onMessageReceived(push("messaging", "ch-2", "", "Cy", "FILE", ""))
        val shown = manager.allNotifications.map { n ->
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
            Triple(style.user.name.toString(), style.messages.single().text.toString(), n.contentIntent)
        }.sortedBy { it.first }
        assertEquals(listOf("Cy" to "Cy sent a file", "Team" to "again"), shown.map { it.first to it.second })

        shown.last().third.send()
        val open = shadowOf(app).nextStartedActivity
        // The content intent opens ChatActivity with the channel URL as extra.channel_id.
        assertEquals(ChatActivity::class.java.name to "ch-1", open.component?.className to open.getStringExtra("extra.channel_id"))
    }

    @Test
    fun notifiesForANamelessChatAndAnUnreachableProfileImage() {
        val receiver = Robolectric.buildService(PushNotificationsReceiver::class.java).create().get()
        // A null name leaves "name" out of the JSON; the sender's name titles the notification.
        receiver.onMessageReceived(push("group_messaging", "ch-3", null, "Dee", "MESG", "hi"))
        // The profile image URL points at a closed local port; the notification must still be
        // posted.
        receiver.onMessageReceived(push("messaging", "ch-4", "", "Eve", "MESG", "yo", "http://127.0.0.1:1/eve.png"))
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val shown = manager.allNotifications.map { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)!! }
        assertEquals(setOf("Dee" to "hi", "Eve" to "yo"), shown.map { it.user.name.toString() to it.messages.single().text.toString() }.toSet())
    }
}
