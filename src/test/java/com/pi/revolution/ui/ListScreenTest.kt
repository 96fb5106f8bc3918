/*
 * Base for tests of the screens hosted by LandingActivity. landing() waits for the activity's
 * start-up coroutines to end before tapping a tab, and tabView() then looks up views in the
 * fragment that tab put in the container. rows() lays a RecyclerView out at a fixed 1080 × 1920 so
 * its children exist without a window, and texts() reads one TextView from each row. type() checks
 * that a search query has no effect before DelayedQueryTextListener's delay runs out. openedChat()
 * consumes the ChatActivity intent and rebuilds the channel it carries.
 */
package com.pi.revolution.ui

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pi.general.DelayedQueryTextListener
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.ui.chat.ChatActivity
import com.pi.revolution.ui.main.LandingActivity
import com.sendbird.android.GroupChannel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Helpers for the list screens: the landing host, laid-out rows, delayed search, opened chats. */
abstract class ListScreenTest : AppTest() {

    /** Landing once its start-up (messaging, Chats tab, favorites) is done, then the tab tapped. */
    fun landing(tab: Int = R.id.action_chat): LandingActivity {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Start-up is taken as finished once the activity's Job has no child jobs left.
        waitUntil { landing.coroutineContext[Job]!!.children.none() }
        landing.findViewById<View>(tab).performClick()
        // Runs the tab's fragment transaction now, so tabView can find the new fragment's view.
        landing.supportFragmentManager.executePendingTransactions()
        return landing
    }

    /**
     * Holds only for a LandingActivity whose container holds a fragment with a view; otherwise the
     * cast or !! throws.
     */
    fun Activity.tabView(id: Int): View = (this as LandingActivity).supportFragmentManager
        .findFragmentById(R.id.flContainer)!!.requireView().findViewById(id)

    /** Rows on screen in adapter order, after a layout pass. */
    fun RecyclerView.rows(): List<View> {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        layout(0, 0, 1080, 1920)
        // Children without an adapter position (-1) are left out, and the rest are sorted by
        // position, since view order is not adapter order.
        return (0 until childCount).map(::getChildAt).filter { getChildAdapterPosition(it) >= 0 }
            .sortedBy(::getChildAdapterPosition)
    }

    fun RecyclerView.texts(id: Int = R.id.tvName) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /** Types a query: nothing changes until typing has paused. */
    fun SearchView.type(query: String, list: RecyclerView) {
        val before = list.rows().size
        setQuery(query, false)
        // Idles 50 ms less than the listener's delay and asserts the row count is unchanged, then
        // idles the last 50 ms so the full delay has passed and the filter runs.
        ShadowLooper.idleMainLooper(DelayedQueryTextListener.DELAY_MILLIS - 50, TimeUnit.MILLISECONDS)
        assertEquals(before, list.rows().size)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    fun openedChat(from: Activity): GroupChannel {
        // Waits without consuming, then takes the intent off the queue.
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        // The channel travels serialized in "extra.channel" and is rebuilt with the SDK's own
        // deserializer.
        return GroupChannel.buildFromSerializedData(intent.getByteArrayExtra("extra.channel"))
    }

    /**
     * Blocks the test thread on the repository call and returns the favorites the server holds for
     * the token.
     */
    fun serverFavorites(token: String) = runBlocking { accounts.myFavorites(token) }

    val GroupChannel.memberIds get() = members.map { it.userId }.toSet()
}
