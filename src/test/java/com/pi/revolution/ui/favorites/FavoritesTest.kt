/*
 * A Robolectric test of the favorites tab. Two app users are favorited on the server through
 * accounts before the landing activity opens on that tab. The test then searches and opens Bob's
 * chat from the swipe row's surface. It deletes both favorites through the swipe layout's delete
 * button, checking the server list and userProfile.favorites after each delete. With no favorites
 * left, the tab must show the empty error and hide the list.
 */
package com.pi.revolution.ui.favorites

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.pi.revolution.R
import com.pi.revolution.ui.ListScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest : ListScreenTest() {

    @Test
    fun favoritesTabSearchesOpensAndSwipesToUnfavorite() {
        val profile = signIn("+14155550130")
        val ann = appUser("Ann", "+14155550231")
        val bob = appUser("Bob", "+14155550232")
        appUser("Cy", "+14155550233")
        // Favorites are written on the server before the screen opens, so the tab must load them
        // from there.
        runBlocking { listOf(ann, bob).forEach { accounts.favorite(profile.token, it.userId) } }
        val landing = landing(R.id.action_favorites)
        val rv = landing.tabView(R.id.rvFavorites) as RecyclerView
        // Cy is an app user but not a favorite, so Cy is absent.
        waitUntil { rv.texts() == listOf("Ann", "Bob") }

        val search = landing.tabView(R.id.svSearch) as SearchView
        search.type("bo", rv)
        assertEquals(listOf("Bob"), rv.texts())
        (rv.rows()[0] as SwipeLayout).surfaceView.performClick()
        assertEquals(setOf(profile.messagingId, bob.userId), openedChat(landing).memberIds)

        // Bob's row moved up under the search without a rebind; its delete still removes Bob.
        for (left in listOf(listOf(ann.userId), emptyList())) {
            (rv.rows()[0] as SwipeLayout).open()
            // The first pass deletes Bob, the only row under the "bo" search, which leaves Ann.
            // The search is then cleared and the second pass deletes Ann.
            rv.rows()[0].findViewById<View>(R.id.bDelete).performClick()
            // The delete counts as done only when the server and the local profile agree on what
            // is left.
            waitUntil { serverFavorites(profile.token) == left && userProfile.favorites == left.toSet() }
            if (left.isNotEmpty()) search.type("", rv)
            if (left.isNotEmpty()) assertEquals(listOf("Ann"), rv.texts())
        }
        // With no favorites, the error text replaces the list, which is set to GONE.
        waitUntil { landing.tabView(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(landing.getString(R.string.error_favorites_none), (landing.tabView(R.id.tvError) as TextView).text)
        assertEquals(View.GONE, rv.visibility)
    }
}
