/*
 * Exercises the chat screen, ChatDataSource and FileUploadWorker against SendBirdServer.
 * chatWithBob() signs in with a number unique to each test, connects, creates Bob as a contact and
 * chat user, and opens a two-member channel; `me` is only set after it runs. open() builds the
 * intent the app itself makes through ChatActivity.startInstance, and row() lays the message list
 * out at a fixed size so a bound row can be read, where position 0 is the newest message.
 * Server-side state (messages, their meta arrays, channel meta data) is read back to check what
 * the app sent. Tests that fix the Joda clock rely on the @After method to restore the system
 * clock.
 */
package com.pi.revolution.ui.chat

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.putUsersExtra
import com.pi.revolution.services.messages.FileUploadWorker
import com.pi.revolution.utils.FileUtils
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdServer
import com.sendbird.android.UserMessage
import java.io.File
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.android.synthetic.main.view_message_composer.*
import org.joda.time.DateTimeUtils
import org.junit.After
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    /**
     * Bob's phone is also his chat user id, since appUser creates the chat user with the phone as
     * id.
     */
    private val bob = "+15551110001"
    /**
     * Set by chatWithBob to the signed-in user's messaging id; reading it before that throws.
     */
    private lateinit var me: String


    /**
     * Runs even after a failed assert, so a fixed Joda clock never leaks into the next test.
     */
    @After
    fun systemClock() = DateTimeUtils.setCurrentMillisSystem()

    private fun chatWithBob(phone: String): GroupChannel {
        // The order matters: the user must be signed in and connected before Bob is made and the
        // channel created with both ids.
        me = signIn(phone).messagingId!!
        connect()
        appUser("Bob", bob)
        return SendBirdServer.createChannel(listOf(me, bob), "", true)
    }

    private fun open(ch: GroupChannel, intent: Intent? = null): ChatActivity {
        // A plain host activity captures the intent startInstance builds; it is then used to start
        // the chat unless another intent is passed.
        val host = Robolectric.buildActivity(Activity::class.java).get()
        ChatActivity.startInstance(host, ch)
        val started = shadowOf(host).nextStartedActivityForResult.intent
        val a = Robolectric.buildActivity(ChatActivity::class.java, intent ?: started).setup().get()
        // A non-empty title means the channel has loaded.
        waitUntil { a.tvTitle.text.isNotEmpty() }
        return a
    }

    private fun count(a: ChatActivity) = a.rvMessages.adapter!!.itemCount

    private fun row(a: ChatActivity, pos: Int): View {
        // Scrolling first makes the RecyclerView bind the row at pos during the fixed-size layout,
        // so findViewHolderForAdapterPosition finds it.
        a.rvMessages.scrollToPosition(pos)
        a.rvMessages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        a.rvMessages.layout(0, 0, 1080, 1800)
        return a.rvMessages.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The server lists messages oldest first, so the last one is the newest.
     */
    private fun last(url: String) = SendBirdServer.getMessages(url).last()
    /**
     * Value of the first meta array with that key, or null if the message has none.
     */
    private fun meta(m: BaseMessage, key: String) = m.allMetaArrays.firstOrNull { it.key == key }?.value

    private fun menu(a: ChatActivity, pos: Int, option: Int): View {
        // Long-clicking the bubble opens the options; the option view is then looked up on the
        // activity.
        row(a, pos).findViewById<View>(R.id.vChatBubble).performLongClick()
        return a.findViewById(option)
    }

    /** Runs the upload service that the chat started, as Android would. */
    private fun runUpload(a: ChatActivity): Intent {
        // The chat only starts the service; Robolectric doesn't run started services, so it is
        // created and given its start command by hand.
        val intent = shadowOf(a).nextStartedService
        Robolectric.buildService(FileUploadWorker::class.java, intent).create().startCommand(0, 1)
        val before = count(a)
        // The upload is done once the list has one more item, the file message sent after the
        // upload.
        waitUntil { count(a) > before }
        return intent
    }

    /**
     * Any non-user message is shown as "file".
     */
    private fun ChatDataSource.texts() = (0 until itemCount()).map { (getItem(it).message as? UserMessage)?.message ?: "file" }

    @Test
    fun chatPagesSendsReceivesAndShowsReceipts() {
        val ch = chatWithBob("+12505554001")
        // 35 messages from Bob, more than one page.
        repeat(35) { SendBirdServer.sendUserMessage(bob, ch.url, "m$it") }
        val a = open(ch)
        assertEquals("Bob", a.tvTitle.text)
        // Only the first page of 30 is loaded on open.
        assertEquals(30, count(a))
        val newest = row(a, 0)
        assertEquals("m34", newest.text(R.id.tvTextMessage))
        assertEquals(org.joda.time.DateTime(last(ch.url).createdAt).toString("h:mm a"), newest.text(R.id.tvTimestamp))
        // The newest row has no date header: it is on the same day as the message before it.
        assertTrue(!newest.shown(R.id.tvDate))
        // Binding the oldest loaded row starts loading the next page, shown by the refresh
        // indicator, which brings in the other five.
        row(a, 29)
        assertTrue(a.rlLoading.isRefreshing)
        waitUntil { count(a) == 35 }
        assertTrue(!a.rlLoading.isRefreshing)
        // The oldest message starts the list, so it carries the date header: "Today", and
        // "Yesterday" once the Joda clock is fixed one day (86 400 000 ms) ahead and the rows are
        // rebound.
        assertEquals("Today", row(a, 34).text(R.id.tvDate))
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 86_400_000)
        a.rvMessages.adapter!!.notifyDataSetChanged()
        assertEquals("Yesterday", row(a, 34).text(R.id.tvDate))
        DateTimeUtils.setCurrentMillisSystem()

        SendBirdServer.setTyping(bob, ch.url, true)
        // Bob's typing shows the status line, and stopping hides it again.
        waitUntil { a.tvStatus.visibility == View.VISIBLE }
        SendBirdServer.setTyping(bob, ch.url, false)
        waitUntil { a.tvStatus.visibility == View.GONE }

        a.etMessageInput.setText("hello")
        // With text in the composer the send button replaces the mic.
        assertTrue(a.vSend.visibility == View.VISIBLE && a.vMic.visibility == View.GONE)
        a.vSend.performClick()
        waitUntil { count(a) == 36 }
        assertEquals("", a.etMessageInput.text.toString())
        assertEquals("hello", (last(ch.url) as UserMessage).message)
        assertEquals("hello", row(a, 0).text(R.id.tvTextMessage))
        // My own message shows the unread mark until Bob reads the channel, and then the footer
        // reads "Seen by Bob".
        assertTrue(row(a, 0).shown(R.id.ivUnreadIndicator))
        SendBirdServer.markAsRead(bob, ch.url)
        waitUntil { a.tvSeenBy.visibility == View.VISIBLE }
        assertEquals("Seen by Bob", a.tvSeenBy.text)
        assertTrue(!row(a, 0).shown(R.id.ivUnreadIndicator))

        SendBirdServer.sendUserMessage(bob, ch.url, "yo")
        waitUntil { count(a) == 37 }
        assertEquals("yo", row(a, 0).text(R.id.tvTextMessage))
        // A new message is written into the channel meta data as last_message_for_<id>, once for
        // each member.
        assertEquals("yo", ch.cachedMetaData["last_message_for_$me"])
        assertEquals("yo", ch.cachedMetaData["last_message_for_$bob"])

        appUser("Carol", "+15551110002")
        val group = SendBirdServer.createChannel(listOf(me, bob, "+15551110002"), "Team", false)
        // Opening by EXTRA_CHANNEL_ID instead of a serialized channel must load the group and show
        // its name.
        val byId = Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_CHANNEL_ID, group.url)
        assertEquals("Team", open(group, byId).tvTitle.text)
    }

    @Test
    fun messageOptionsForwardAndDelete() {
        val ch = chatWithBob("+12505554002")
        val carol = appUser("Carol", "+15551110002")
        SendBirdServer.sendUserMessage(bob, ch.url, "his")
        SendBirdServer.sendUserMessage(me, ch.url, "mine")
        val a = open(ch)
        waitUntil { count(a) == 2 }
        // Row 0 is my newest message "mine"; deleting it for the other member adds Bob to its
        // deleted_for array.
        menu(a, 0, R.id.vDeleteFromOther).performClick()
        waitUntil { meta(last(ch.url), "deleted_for") == listOf(bob) }
        assertEquals("mine", row(a, 0).text(R.id.tvTextMessage))
        assertEquals("his", ch.cachedMetaData["last_message_for_$bob"])

        // Row 1 is Bob's message: delete-for-all is not offered, and deleting it for me removes it
        // from my list and sets deleted_for to me only.
        assertTrue(!menu(a, 1, R.id.vDeleteFromAll).isShown)
        a.findViewById<View>(R.id.vDeleteFromMine).performClick()
        waitUntil { count(a) == 1 }
        assertEquals(listOf(me), meta(SendBirdServer.getMessages(ch.url)[0], "deleted_for"))

        menu(a, 0, R.id.tvForward).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(a).nextStartedActivityForResult
        // Both members of the current chat are excluded from the picker.
        assertEquals(listOf(me, bob), pick.intent.getStringArrayListExtra("extra.excluded_user_ids"))
        // Choosing Carol forwards "mine" into a new two-member channel with her.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putUsersExtra("extra.selected_users", listOf(carol)))
        waitUntil { SendBirdServer.getChannels(carol.userId).isNotEmpty() }
        val oneOnOne = SendBirdServer.getChannels(carol.userId)[0]
        assertEquals(2, oneOnOne.memberCount)
        waitUntil { SendBirdServer.getMessages(oneOnOne.url).isNotEmpty() }
        assertEquals("mine", (last(oneOnOne.url) as UserMessage).message)

        // On my own message delete-for-all is offered, and after it the server keeps only Bob's
        // "his".
        assertTrue(menu(a, 0, R.id.vDeleteFromAll).isShown)
        a.findViewById<View>(R.id.vDeleteFromAll).performClick()
        waitUntil { count(a) == 0 }
        assertEquals(listOf("his"), SendBirdServer.getMessages(ch.url).map { (it as UserMessage).message })
    }

    @Test
    fun sendsGalleryImageThroughUploadAndSpeechAsText() {
        val a = open(chatWithBob("+12505554003"))
        a.bAdd.performClick()
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val uri = FileUtils.getUrl(app, File(app.cacheDir, "pic.jpg").apply { createNewFile() })
        // The shadow resolver serves these three bytes for the URI, which is what the upload must
        // send.
        shadowOf(app.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The worker gets the MIME type from the file name, and the stored file message keeps the
        // name, the type and the uploaded bytes.
        assertEquals("image/jpeg", runUpload(a).getStringExtra("extra.file_mime_type"))
        val m = last(SendBirdServer.getChannels(me)[0].url) as FileMessage
        assertEquals("pic.jpg" to "image/jpeg", m.name to m.type)
        assertTrue(java.net.URL(m.url).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // An image row shows the photo and no play button.
        assertTrue(row(a, 0).shown(R.id.ivPhoto) && !row(a, 0).shown(R.id.ivPlay))
        // The same picture again: its local copy exists, and the app doesn't crash.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        // A plain click on the mic starts speech recognition, and its first result fills the
        // composer.
        a.vMic.performClick()
        val speech = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hello there")))
        assertEquals("hello there", a.etMessageInput.text.toString())
    }

    @Test
    fun uploadServiceRestartedWithoutAnIntentStops() {
        val worker: android.app.Service = Robolectric.buildService(FileUploadWorker::class.java).create().get()
        // Started again with no intent, the worker returns START_STICKY and stops itself.
        assertEquals(android.app.Service.START_STICKY, worker.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(worker).isStoppedBySelf)
    }

    @Test
    fun recordsPlaysDiscardsSendsVoiceAndMarksHeard() {
        // Every player reports 1000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val ch = chatWithBob("+12505554004")
        val a = open(ch)
        fun shown(vararg v: View) = v.map { it.visibility == View.VISIBLE }
        // A long press starts recording: the voice composer replaces the text one, with stop and
        // no send.
        a.vMic.performLongClick()
        assertEquals("Recording…", a.tvVoiceRecordLabel.text)
        assertEquals(listOf(false, true, true, false), shown(a.vMessageComposerText, a.vMessageComposerVoice, a.bVoiceRecordStop, a.bVoiceRecordSend))
        // Lifting the finger ends the recording and offers play, discard and send.
        a.vMic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("Voice message", a.tvVoiceRecordLabel.text)
        assertEquals(listOf(false, true, true, true), shown(a.bVoiceRecordStop, a.bVoiceRecordPlay, a.bVoiceRecordDiscard, a.bVoiceRecordSend))
        a.bVoiceRecordPlay.performClick()
        // Playback shows stop in place of play; stopping brings play back.
        waitUntil { a.bVoiceRecordStop.visibility == View.VISIBLE }
        assertEquals(listOf(false), shown(a.bVoiceRecordPlay))
        a.bVoiceRecordStop.performClick()
        assertEquals(listOf(false, true), shown(a.bVoiceRecordStop, a.bVoiceRecordPlay))
        // Discarding returns to the text composer.
        a.bVoiceRecordDiscard.performClick()
        assertEquals(listOf(true, false), shown(a.vMessageComposerText, a.vMessageComposerVoice))

        a.vMic.performLongClick()
        a.bVoiceRecordStop.performClick()
        a.bVoiceRecordSend.performClick()
        // Sending returns to the text composer at once; the upload then runs as audio/aac and
        // shows a voice row.
        assertEquals(listOf(true, false), shown(a.vMessageComposerText, a.vMessageComposerVoice))
        assertEquals("audio/aac", runUpload(a).getStringExtra("extra.file_mime_type"))
        assertTrue(row(a, 0).shown(R.id.vVoiceMessageContainer))

        SendBirdServer.sendFileMessage(bob, ch.url, server.baseUrl() + "files/v.aac", "v.aac", "audio/aac", 3)
        waitUntil { count(a) == 2 }
        row(a, 0).findViewById<View>(R.id.ivVoiceMessagePlay).performClick()
        // Playing Bob's voice message adds me to its heard_by meta array.
        waitUntil { meta(last(ch.url), "heard_by") != null }
        assertTrue(meta(last(ch.url), "heard_by")!!.single().contains(me))
        waitUntil { row(a, 0).shown(R.id.ivVoiceMessageStop) }
        // Bob is the sender, so my own view shows no seen-by line.
        assertEquals(View.GONE, a.tvSeenBy.visibility)
        // Connecting as Bob makes him the current user, so the chat opened next is seen as his.
        SendBird.connect(bob, null) { _, _ -> }
        val asBob = open(ch)
        waitUntil { asBob.tvSeenBy.visibility == View.VISIBLE }
        // "Me" is the default name signIn gives the account.
        assertEquals("Heard by Me", asBob.tvSeenBy.text)
    }

    @Test
    fun dataSourceOrdersHidesAndKeepsLastMessagePerMember() {
        val carol = "+15551110002"
        chatWithBob("+12505554005")
        appUser("Carol", carol)
        val ch = SendBirdServer.createChannel(listOf(me, bob, carol), "Team", false)
        SendBirdServer.sendUserMessage(bob, ch.url, "a")
        SendBirdServer.sendUserMessage(me, ch.url, "b")
        SendBirdServer.sendFileMessage(carol, ch.url, "http://localhost/f.png", "f.png", "image/png", 1)
        val ds = ChatDataSource(app, ch)
        // Each fetchMore(2) pages two older messages in: two, then the third.
        ds.fetchMore(2)
        waitUntil { ds.itemCount() == 2 }
        ds.fetchMore(2)
        waitUntil { ds.itemCount() == 3 }
        // Items are newest first.
        assertEquals(listOf("file", "b", "a"), ds.texts())
        // previous links to the older neighbour and next to the newer.
        assertTrue(ds.getItem(0).previous === ds.getItem(1) && ds.getItem(2).next === ds.getItem(1))
        SendBirdServer.sendUserMessage(bob, ch.url, "c")
        waitUntil { ds.itemCount() == 4 }
        // A message arriving while the source is live goes to the front.
        assertEquals(listOf("c", "file", "b", "a"), ds.texts())
        // Deleting for Carol keeps the item and makes the file message her last one, stored as
        // "File".
        ds.deleteMessageFor(ds.getItem(0).message, listOf(carol))
        waitUntil { meta(last(ch.url), "deleted_for") == listOf(carol) }
        assertEquals("File", ch.cachedMetaData["last_message_for_$carol"])
        // Deleting for me removes the item from my source and adds me to deleted_for.
        ds.deleteMessageFor(ds.getItem(0).message, listOf(me))
        waitUntil { ds.itemCount() == 3 }
        assertEquals(listOf(carol, me), meta(last(ch.url), "deleted_for"))
        // Bob still sees "c", while for me and for Carol the last message is now the file.
        assertEquals(listOf("File", "c", "File"), listOf(me, bob, carol).map { ch.cachedMetaData["last_message_for_$it"] })
        val fresh = ChatDataSource(app, ch)
        fresh.fetchMore()
        waitUntil { fresh.itemCount() == 3 }
        // A new source fetching from the server leaves out "c", which is deleted for me.
        assertEquals(listOf("file", "b", "a"), fresh.texts())
    }

    @Test
    fun removedMessageRelinksItsNeighbours() {
        val ch = chatWithBob("+12505554006")
        listOf("x", "y", "z").forEach { SendBirdServer.sendUserMessage(me, ch.url, it) }
        val a = open(ch)
        waitUntil { count(a) == 3 }
        // Same-day messages hide the date, except on the oldest.
        assertTrue(!row(a, 1).shown(R.id.tvDate))
        // Removing the oldest message relinks the middle one as oldest, so it now shows the date.
        menu(a, 2, R.id.vDeleteFromMine).performClick()
        waitUntil { count(a) == 2 }
        assertTrue(row(a, 1).shown(R.id.tvDate))
        // After delete-for-all on the next one, the last message left shows it too.
        menu(a, 1, R.id.vDeleteFromAll).performClick()
        waitUntil { count(a) == 1 }
        assertTrue(row(a, 0).shown(R.id.tvDate))
    }

    @Test
    fun voiceMessagesReleaseEachPlayerAndStartThePreparedOne() {
        // Players report 1000 ms of media after a 100 ms preparation; each created player is
        // recorded in creation order.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 100) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val ch = chatWithBob("+12505554007")
        repeat(2) { SendBirdServer.sendFileMessage(bob, ch.url, server.baseUrl() + "files/v$it.aac", "v$it.aac", "audio/aac", 3) }
        val a = open(ch)
        waitUntil { count(a) == 2 }
        // The older message is started first, then the newer one.
        row(a, 1).findViewById<View>(R.id.ivVoiceMessagePlay).performClick()
        row(a, 0).findViewById<View>(R.id.ivVoiceMessagePlay).performClick()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // After 200 ms the first player has been released and the second, prepared by then, plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertTrue(players[1].isPlaying)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Two more seconds pass the 1000 ms length, so the second player ends and is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }
}
