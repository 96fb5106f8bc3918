/*
 * Runs the chat sync classes against SendBirdServer. It covers per-user cache setup, pausing,
 * switching users and clearing, paging beyond one server page in both directions, failed loads
 * while not connected, and stopping a synchronizer before its first load answers. Suspending SDK
 * calls are run on the main dispatcher through onMain while the test thread waits. What has been
 * synced is read back from the cache's message chunks, looked up by timestamp.
 */
package com.sendbird.syncmanager

import com.pi.revolution.AppTest
import com.pi.revolution.core.messaging.SendBirdManager
import com.pi.revolution.core.messaging.utils.fetch
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.SendBirdServer
import com.sendbird.syncmanager.MessageCollection.Direction
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest : AppTest() {
    private val filter = MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null)

    /**
     * runCatching keeps a failure, so getOrThrow rethrows it on the test thread; result stays null
     * until the block ends, for up to 30 seconds.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        waitUntil(30_000) { result != null }
        return result!!.getOrThrow()
    }

    private fun channelWith(me: String, count: Int): Pair<GroupChannel, List<BaseMessage>> {
        SendBirdServer.createUser("bob", "Bob", "")
        SendBirdServer.createUser(me, "Me", "")
        val channel = SendBirdServer.createChannel(listOf("bob", me), "Chat", false)
        // Bob sends "m1" to "m<count>" in order, and the list is returned oldest first.
        return channel to (1..count).map { SendBirdServer.sendUserMessage("bob", channel.url, "m$it") }
    }

    /**
     * Gives the cached chunk that covers the timestamp for this channel and filter, or null when
     * none does.
     */
    private fun chunk(channel: BaseChannel, at: Long) =
        MessageManager.getInstance().messageChunkContainer.getChunkByTimestamp(channel.url, filter, at, false)

    private fun waitSynced(channel: BaseChannel, at: Long) =
        waitUntil(30_000) { chunk(channel, at)?.run { isStartSynced && isEndSynced } == true }

    /**
     * A fresh collection is fetched on each call, so the list shows the cache of whichever user
     * was set up last.
     */
    private fun channelUrls() = ChannelCollection().also { onMain { it.fetch() } }.channelList.map { it.url }

    private fun ids(messages: List<BaseMessage>) = messages.map { it.messageId }

    @Test
    fun setsUpPerUserSyncsPausesAndClears() {
        val profile = signIn("+14155550180")
        val me = profile.messagingId!!
        val (channel, sent) = channelWith(me, 40)
        val channels = ChannelCollection()
        val messages = MessageCollection(channel, null, Long.MAX_VALUE)
        onMain {
            SendBirdManager.initSyncManager(app, me)
            SendBirdManager.connect(me, profile.messagingToken!!)
            channels.fetch()
            messages.fetch(Direction.PREVIOUS)
        }
        assertEquals(listOf(channel.url), channels.channelList.map { it.url })
        // A first backward fetch from Long.MAX_VALUE gives the newest 30 of the 40 messages.
        assertEquals(ids(sent.takeLast(30)), ids(messages.messageList))
        waitSynced(channel, Long.MAX_VALUE)

        SendBirdSyncManager.getInstance().pauseSync()
        // While sync is paused, this new server channel does not reach the cached channel list.
        val later = SendBirdServer.createChannel(listOf("bob", me), "Later", false)
        assertEquals(listOf(channel.url), channelUrls())
        onMain { SendBirdManager.initSyncManager(app, "bob") }
        // Bob is also in the channel, yet his list is empty, so each user id has its own cache.
        assertEquals(emptyList<String>(), channelUrls())
        onMain { SendBirdManager.initSyncManager(app, me) }
        assertEquals(listOf(channel.url), channelUrls())
        val cached = MessageCollection(channel, null, Long.MAX_VALUE)
        // Two backward fetches from the cache return all 40 messages, 30 and then the last 10.
        onMain { cached.fetch(Direction.PREVIOUS); cached.fetch(Direction.PREVIOUS) }
        assertEquals(ids(sent), ids(cached.messageList))

        SendBirdSyncManager.getInstance().clearCache(me)
        assertEquals(emptyList<String>(), channelUrls())
        val cleared = MessageCollection(channel, null, Long.MAX_VALUE)
        onMain { cleared.fetch(Direction.PREVIOUS) }
        assertTrue(cleared.messageList.isEmpty())
        SendBirdSyncManager.getInstance().resumeSync()
        // After clearCache, resuming sync brings both channels back from the server.
        assertEquals(setOf(channel.url, later.url), channelUrls().toSet())
    }

    @Test
    fun pagesBeyondOneServerPageInBothDirections() {
        val (channel, sent) = channelWith("pager", 300)
        onMain {
            SendBirdManager.initSyncManager(app, "pager")
            SendBirdManager.connect("pager", "")
        }
        // sent[149] is the 150th of 300 messages. Eight fetches in each direction from there reach
        // both ends.
        val viewpoint = sent[149].createdAt
        val collection = MessageCollection(channel, null, viewpoint)
        repeat(8) { for (d in Direction.values()) onMain { collection.fetch(d) } }
        assertEquals(ids(sent), ids(collection.messageList))
        waitSynced(channel, viewpoint)
        val chunk = chunk(channel, viewpoint)!!
        // Once synced, one chunk spans the first to the last message, and a lookup by the first
        // message finds the same chunk.
        assertEquals(sent.first().createdAt to sent.last().createdAt, chunk.startAt to chunk.endAt)
        assertEquals(chunk.id, chunk(channel, sent.first().createdAt)!!.id)
    }

    @Test
    fun failedLoadsEndTheFetchUnsyncedAndALaterFetchRetries() {
        val (channel, sent) = channelWith("offline", 5)
        onMain { SendBirdManager.initSyncManager(app, "offline") }
        SendBirdSyncManager.getInstance().resumeSync() // not connected: the chat service refuses every request
        val collection = MessageCollection(channel, null, Long.MAX_VALUE)
        val results = CopyOnWriteArrayList<SendBirdException?>()
        collection.fetch(Direction.PREVIOUS) { results.add(it) }
        collection.fetch(Direction.PREVIOUS) { results.add(it) }
        // The second fetch is refused at once with FETCH_IN_PROGRESS while the first is still
        // loading.
        assertEquals(SyncManagerError.FETCH_IN_PROGRESS, results.single()!!.code)
        waitUntil { results.size == 2 }
        // The failed load ends the fetch with a null error but adds no messages and creates no
        // chunk.
        assertNull(results[1])
        assertTrue(collection.messageList.isEmpty())
        assertNull(chunk(channel, sent.last().createdAt))

        // The chunk covers only the third message's timestamp; the failing thread must finish
        // without reporting and leave its start unsynced.
        val edge = MessageChunk(channel.url, sent[2].createdAt, sent[2].createdAt, filter)
        var reported = false
        val thread = MessageBackgroundSyncThread(channel, edge, false)
        thread.setEventListener { reported = true }
        thread.start()
        waitUntil { thread.syncState == BackgroundSyncThread.SyncState.FINISHED }
        assertTrue(thread.isFinished)
        assertFalse(reported || edge.isStartSynced)

        onMain {
            SendBirdManager.connect("offline", "")
            collection.fetch(Direction.PREVIOUS)
        }
        // After connecting, a new fetch on the same collection loads all five messages.
        assertEquals(ids(sent), ids(collection.messageList))
        waitSynced(channel, Long.MAX_VALUE)
    }

    @Test
    fun stopDuringTheFirstLoadStartsNoSyncThread() {
        val (channel, sent) = channelWith("stopper", 5)
        onMain {
            SendBirdManager.initSyncManager(app, "stopper")
            SendBirdManager.connect("stopper", "")
        }
        val synchronizer = MessageSynchronizer(channel, filter, Long.MAX_VALUE)
        synchronizer.start()
        synchronizer.stop() // the first load answers on the main looper, which runs only below
        waitUntil { chunk(channel, sent.last().createdAt) != null }
        // The chunk is still created by the first load, but neither direction's sync is running.
        assertEquals(BackgroundSyncThread.SyncState.PAUSED, synchronizer.getSyncState(true))
        assertEquals(BackgroundSyncThread.SyncState.PAUSED, synchronizer.getSyncState(false))
    }
}
