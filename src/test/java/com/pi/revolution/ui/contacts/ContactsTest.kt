/*
 * Robolectric tests of the contacts tab and of ContactsRepositoryImpl. The UI test starts with
 * READ_CONTACTS denied, checks the error and retry views, then grants the permission and retries.
 * It goes on to check sorting, letter headers, search by name or number, starring to favorites on
 * both the local profile and the server, and opening a chat. The repository test calls
 * retrievePhoneContacts through load() and checks which device contacts survive its filtering, and
 * that it fails when none survive.
 */
package com.pi.revolution.ui.contacts

import android.Manifest.permission.READ_CONTACTS
import android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME
import android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pi.revolution.R
import com.pi.revolution.core.exceptions.NoValidContactsException
import com.pi.revolution.core.repositories.impl.ContactsRepositoryImpl
import com.pi.revolution.stubs.ContactsProvider
import com.pi.revolution.ui.ListScreenTest
import com.sendbird.android.SendBirdServer
import com.sendbird.android.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest : ListScreenTest() {

    @Test
    fun contactsTabAsksListsSearchesStarsAndOpensChats() {
        // The profile is kept for its token, used to read server favorites, and its messagingId,
        // used to check chat members.
        val profile = signIn("+14155550120")
        appUser("Abe", "+14155550221")
        val ann = appUser("Ann", "+14155550222")
        appUser("Bob", "+14155550223")
        ContactsProvider.addContact("Cy", "+14155550224", TYPE_MOBILE)
        // With the permission denied, the tab must show the permission error text and a visible
        // retry button.
        shadowOf(app).denyPermissions(READ_CONTACTS)
        val landing = landing(R.id.action_contacts)
        val error = landing.tabView(R.id.tvError) as TextView
        assertEquals(landing.getString(R.string.error_contacts_permission), error.text)
        assertEquals(View.VISIBLE, landing.tabView(R.id.bRetry).visibility)

        shadowOf(app).grantPermissions(READ_CONTACTS)
        landing.tabView(R.id.bRetry).performClick()
        val rv = landing.tabView(R.id.rvContacts) as RecyclerView
        // Contacts are sorted by name, and Cy is missing because it has no app account.
        waitUntil { rv.texts() == listOf("Abe", "Ann", "Bob") }
        assertEquals(View.GONE, error.visibility)
        // a letter header above the first row of each letter, a divider below every row
        val lm = rv.layoutManager!!
        // Abe starts letter A, Ann repeats A, and Bob starts B, giving true, false, true.
        assertEquals(listOf(true, false, true), rv.rows().map { lm.getTopDecorationHeight(it) > 0 })
        assertTrue(rv.rows().all { lm.getBottomDecorationHeight(it) > 0 })

        val search = landing.tabView(R.id.svSearch) as SearchView
        // "0223" matches part of Bob's phone number only, so search covers numbers as well as
        // names.
        search.setQuery("0223", true)
        waitUntil { rv.texts() == listOf("Bob") }
        // Upper-case "AN" still finds Ann, so name matching ignores case.
        search.setQuery("AN", true)
        waitUntil { rv.texts() == listOf("Ann") }

        val star = rv.rows()[0].findViewById<View>(R.id.cbSelect)
        star.performClick()
        // A star click must update both userProfile.favorites and the server list; the second
        // click must clear both.
        waitUntil { userProfile.favorites == setOf(ann.userId) }
        assertEquals(listOf(ann.userId), serverFavorites(profile.token))
        star.performClick()
        waitUntil { userProfile.favorites.isEmpty() }
        assertEquals(emptyList<String>(), serverFavorites(profile.token))

        rv.rows()[0].performClick()
        assertEquals(setOf(profile.messagingId, ann.userId), openedChat(landing).memberIds)
    }

    @Test
    fun repositoryTakesMobileNumbersOfAppUsersOnly() {
        signIn("+14155550125")
        connect()
        appUser("Ann", "+14155550241")
        ContactsProvider.addContact("Ann", "+14155550242", TYPE_HOME)
        SendBirdServer.createUser("+14155550242", "Ann home", "")
        ContactsProvider.addContact("Hal", "+14155550243", TYPE_HOME)
        SendBirdServer.createUser("+14155550243", "Hal", "")
        ContactsProvider.addContact("Cy", "+14155550244", TYPE_MOBILE)
        ContactsProvider.addContact("Dee", null, TYPE_MOBILE)
        // Only Ann's mobile number survives. The second "Ann" and Hal are home numbers, even
        // though SendBirdServer has users with those ids. Cy has no app account, and Dee has no
        // number.
        assertEquals(listOf("+14155550241"), load().getOrThrow().map { it.userId })

        ContactsProvider.clear()
        ContactsProvider.addContact("Hal", "+14155550243", TYPE_HOME)
        // When no contact qualifies, the repository fails with NoValidContactsException instead of
        // returning an empty list.
        assertTrue(load().exceptionOrNull() is NoValidContactsException)
    }

    /**
     * launch only schedules the coroutine on Dispatchers.Main, so the result is read once
     * waitUntil sees it set. runCatching turns a thrown exception into a failed Result that
     * callers can inspect.
     */
    private fun load(): Result<List<User>> {
        var result: Result<List<User>>? = null
        CoroutineScope(Dispatchers.Main).launch {
            result = runCatching { ContactsRepositoryImpl().retrievePhoneContacts(app) }
        }
        waitUntil { result != null }
        return result!!
    }
}
