/*
 * Opens a one-to-one chat with Bob, taps its title to start the contact picker and feeds the
 * picker's result back to the chat. Along the way it checks that the picker lists only users not
 * already in the channel. It also checks that search narrows the list and that a pick survives
 * being filtered out. Finally, Done adds the picked contact to the existing channel on
 * SendBirdServer.
 */
package com.pi.revolution.ui.userselect

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pi.revolution.R
import com.pi.revolution.ui.ListScreenTest
import com.pi.revolution.ui.chat.ChatActivity
import com.sendbird.android.SendBirdServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserSelectTest : ListScreenTest() {

    @Test
    fun chatTitleAddsPickedContactsToTheChat() {
        val me = appUser("Me", "+14155550155").userId
        signIn(me)
        val bob = appUser("Bob", "+14155550251")
        val ann = appUser("Ann", "+14155550252")
        appUser("Andy", "+14155550253")
        // The channel holds only me and Bob, so Ann and Andy are the candidates to add.
        val channel = SendBirdServer.createChannel(listOf(me, bob.userId), null, true)
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_CHANNEL_ID, channel.url)).setup().get()
        val title = chat.findViewById<TextView>(R.id.tvTitle)
        // The title is filled in asynchronously with the other member's name.
        waitUntil { title.text == "Bob" }
        title.performClick()
        val request = shadowOf(chat).nextStartedActivity
        assertEquals(UserSelectActivity::class.java.name, request.component?.className)

        val select = Robolectric.buildActivity(UserSelectActivity::class.java, request).setup().get()
        val rv = select.findViewById<RecyclerView>(R.id.rvContacts)
        // Bob, already a member, is left out, and the remaining users show as Andy then Ann.
        waitUntil { rv.texts() == listOf("Andy", "Ann") }
        val search = select.findViewById<SearchView>(R.id.svSearch)
        search.setQuery("Ann", false)
        assertEquals(listOf("Ann"), rv.texts())
        rv.rows()[0].performClick()
        // "nn" occurs inside "Ann" yet lists nothing, so the filter is not a plain substring
        // search.
        search.setQuery("nn", false)
        assertEquals(emptyList<String>(), rv.texts())
        // The query is cleared before Done, and Ann is still added, so the pick made under the
        // filter is kept.
        search.setQuery("", false)
        select.findViewById<TextView>(R.id.bDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)

        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(select).resultIntent)
        // single() shows the user still has exactly one channel, so Ann joined the existing chat
        // rather than a new one being made.
        waitUntil { SendBirdServer.getChannels(ann.userId).any { it.url == channel.url } }
        assertEquals(setOf(me, bob.userId, ann.userId), SendBirdServer.getChannels(me).single().memberIds)
    }
}
