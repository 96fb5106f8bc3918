/*
 * Robolectric tests of the chats tab and the new-group flow, run from the landing activity. Each
 * test signs in, seeds users, channels and messages through SendBirdServer, and opens the landing
 * screen with ListScreenTest helpers. It then polls the chats RecyclerView with waitUntil until
 * the row titles reach the expected order. Searches, row clicks and menu clicks drive the UI, and
 * openedChat(landing) is read at the end to check which channel was opened. In the group test,
 * NewGroupActivity's result is handed back to the landing activity by hand, so that step must
 * follow the create click that finishes the group screen.
 */
package com.pi.revolution.ui.chats

import android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pi.revolution.R
import com.pi.revolution.stubs.ContactsProvider
import com.pi.revolution.ui.ListScreenTest
import com.pi.revolution.ui.chats.group.NewGroupActivity
import com.sendbird.android.SendBirdServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatsTest : ListScreenTest() {

    @Test
    fun listsReordersSearchesAndOpensChats() {
        // The signed-in user's messagingId is a member of every channel below, and it is also the
        // suffix of the metadata key set on Ann's channel.
        val me = signIn("+14155550110").messagingId
        SendBirdServer.createUser("bob", "Bob", "")
        SendBirdServer.createUser("ann", "Ann", "")
        val bob = SendBirdServer.createChannel(listOf(me, "bob"), null, true)
        SendBirdServer.sendUserMessage("bob", bob.url, "yo")
        val ann = SendBirdServer.createChannel(listOf(me, "ann"), null, true)
        SendBirdServer.sendUserMessage("ann", ann.url, "hi")
        connect()
        // Only Ann's channel carries the "last_message_for_<me>" key. The asserts expect "hi"
        // under Ann and an empty last message under Bob, even though Bob's channel holds "yo". So
        // the row text comes from this metadata, not from the channel's own messages.
        ann.updateMetaData(mapOf("last_message_for_$me" to "hi")) { _, _ -> }

        val landing = landing()
        val rv = landing.tabView(R.id.rvChats) as RecyclerView
        // Ann is listed first because "hi" was sent after Bob's "yo".
        waitUntil { rv.texts(R.id.tvTitle) == listOf("Ann", "Bob") }
        assertEquals(listOf("hi", ""), rv.texts(R.id.tvLastMessage))

        // A message arriving while the screen is open must move Bob's channel back to the top
        // without reopening the screen.
        SendBirdServer.sendUserMessage("bob", bob.url, "again")
        waitUntil { rv.texts(R.id.tvTitle) == listOf("Bob", "Ann") }

        (landing.tabView(R.id.svSearch) as SearchView).type("an", rv)
        assertEquals(listOf("Ann"), rv.texts(R.id.tvTitle))
        // After the "an" search only Ann's row is left, so row 0 must open Ann's channel; the
        // check compares urls.
        rv.rows()[0].performClick()
        assertEquals(ann.url, openedChat(landing).url)
    }

    @Test
    fun searchedListFollowsMessagesInChannelsBeyondThePageAndNewChannels() {
        val me = signIn("+14155550112").messagingId
        // The helper creates a user and a one-to-one channel with me, and returns the channel so
        // its url can be used later.
        val chat = { id: String, name: String ->
            SendBirdServer.createUser(id, name, "")
            SendBirdServer.createChannel(listOf(me, id), null, true)
        }
        val dan = chat("dan", "Dan")
        SendBirdServer.sendUserMessage("dan", dan.url, "old")
        // This makes 21 channels in all (Dan, P1 to P18, Dee, Ed). The initial wait stops at 20
        // rows, so one channel, Dan's per the note below, is left off the first page.
        val others = (1..18).map { chat("p$it", "P$it") }
        val dee = chat("dee", "Dee")
        chat("ed", "Ed")
        connect()
        val landing = landing()
        val rv = landing.tabView(R.id.rvChats) as RecyclerView
        waitUntil { rv.adapter!!.itemCount == 20 }
        (landing.tabView(R.id.svSearch) as SearchView).type("d", rv)
        // "d" matches Ed and Dee but none of the P names, and Dan is not loaded, so only those two
        // rows show, Ed first as the newest channel.
        assertEquals(listOf("Ed", "Dee"), rv.texts(R.id.tvTitle))

        // Dan's channel is beyond the first page; P5's doesn't match the search.
        SendBirdServer.sendUserMessage("p5", others[4].url, "hi")
        SendBirdServer.sendUserMessage("dan", dan.url, "new")
        SendBirdServer.sendUserMessage("dee", dee.url, "hey")
        chat("don", "Don")
        // Expected order: Dee (latest message "hey"), Dan ("new", pulled in although it was off
        // the page), Ed (unchanged), then Don (new channel with no message). P5's message changes
        // nothing here, because "P5" does not contain "d".
        waitUntil { rv.texts(R.id.tvTitle) == listOf("Dee", "Dan", "Ed", "Don") }
        rv.rows()[0].performClick()
        assertEquals(dee.url, openedChat(landing).url)
    }

    @Test
    fun newGroupOfPickedContactsIsCreatedAndOpened() {
        val me = signIn("+14155550111").messagingId
        val ann = appUser("Ann", "+14155550211")
        appUser("Bob", "+14155550212")
        // Cy is only a device contact with no app account, so the picker below lists just Ann and
        // Bob.
        ContactsProvider.addContact("Cy", "+14155550213", TYPE_MOBILE)
        val landing = landing()
        shadowOf(landing).clickMenuItem(R.id.action_new_group)
        // The started intent is used both to build NewGroupActivity and, later, to deliver its
        // result back to the landing activity.
        val request = shadowOf(landing).nextStartedActivity
        assertEquals(NewGroupActivity::class.java.name, request.component?.className)
        val group = Robolectric.buildActivity(NewGroupActivity::class.java, request).setup().get()
        // The lambda looks up the fragment in vContent again on every call, because action_next
        // replaces it with the group-name screen.
        val screen = { group.supportFragmentManager.findFragmentById(R.id.vContent)!!.requireView() }
        waitUntil { (screen().findViewById<View>(R.id.rvContacts) as RecyclerView).texts() == listOf("Ann", "Bob") }
        (screen().findViewById<View>(R.id.rvContacts) as RecyclerView).rows()[0].performClick()

        // Ann was picked, so the next screen must list only Ann next to the name field.
        shadowOf(group).clickMenuItem(R.id.action_next)
        waitUntil { screen().findViewById<View>(R.id.etGroupName) != null }
        assertEquals(listOf("Ann"), (screen().findViewById<View>(R.id.rvContacts) as RecyclerView).texts())
        val name = screen().findViewById<EditText>(R.id.etGroupName)
        // A name made only of spaces must set the required error and keep the activity open.
        name.setText("  ")
        shadowOf(group).clickMenuItem(R.id.action_create)
        assertEquals(group.getString(R.string.required), name.error)
        assertFalse(group.isFinishing)
        // Surrounding spaces are accepted and trimmed: " Team " becomes the chat name "Team".
        name.setText(" Team ")
        shadowOf(group).clickMenuItem(R.id.action_create)
        assertTrue(group.isFinishing)

        // The result is passed on by hand; the landing activity then opens the new chat.
        shadowOf(landing).receiveResult(request, shadowOf(group).resultCode, shadowOf(group).resultIntent)
        val chat = openedChat(landing)
        assertEquals("Team", chat.name)
        // Members are me and Ann only, because Bob was never picked.
        assertEquals(setOf(me, ann.userId), chat.memberIds)
    }
}
