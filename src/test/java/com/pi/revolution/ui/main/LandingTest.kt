/*
 * Robolectric tests of the landing activity's bottom tabs and of what the more and invite tabs
 * start. Private helpers open the landing screen and wait for the default chats fragment. They
 * switch tabs, waiting for the fragment of the wanted class to have a view, and click views,
 * returning the next activity started on the application's shadow. Tests read those started
 * intents, feed activity results back by hand with receiveResult, and wait for snackbar text. The
 * first test also checks that opening the screen connects SendBird and reloads favorites from the
 * server.
 */
package com.pi.revolution.ui.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.ui.chats.ChatsFragment
import com.pi.revolution.ui.contacts.ContactsFragment
import com.pi.revolution.ui.favorites.FavoritesFragment
import com.pi.revolution.ui.invite.InviteFragment
import com.pi.revolution.ui.more.DeleteAccountActivity
import com.pi.revolution.ui.more.MoreFragment
import com.pi.revolution.ui.more.SettingsActivity
import com.pi.revolution.ui.profile.ProfileActivity
import com.pi.revolution.ui.termsandconditions.TermsAndConditionsActivity
import com.sendbird.android.SendBird
import kotlinx.android.synthetic.main.activity_landing.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class LandingTest : AppTest() {

    /**
     * The fragment currently in flContainer; it is null before any tab has been attached.
     */
    private fun LandingActivity.shown() = supportFragmentManager.findFragmentById(R.id.flContainer)

    private fun LandingActivity.tab(id: Int, cls: KClass<*>): View {
        bottomNav.selectedItemId = id
        // A tab counts as ready only when the fragment of the wanted class is shown and has
        // created its view; requireView would throw before that.
        waitUntil { cls.isInstance(shown()) && shown()!!.view != null }
        return shown()!!.requireView()
    }

    /**
     * The chats tab is the default, so the screen counts as ready once ChatsFragment is shown.
     */
    private fun landing() = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        .also { a -> waitUntil { a.shown() is ChatsFragment } }

    private fun View.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        // Returns null when the click started no activity.
        return shadowOf(app).nextStartedActivity
    }

    private fun Activity.snackbar(text: String) =
        waitUntil { findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == text }

    @Test
    fun connectsLoadsFavoritesAndSwitchesTabs() {
        val me = signIn("+14155550150")
        runBlocking { accounts.favorite(me.token, "+15550000009") }
        // Local favorites are emptied after the server write, so the wait below passes only if the
        // landing screen reloads them from the server.
        userProfile.favorites = emptySet()
        val a = landing()
        waitUntil { userProfile.favorites == setOf("+15550000009") }
        assertEquals(SendBird.ConnectionState.OPEN, SendBird.getConnectionState())
        assertEquals(me.messagingId, SendBird.getCurrentUser().userId)
        // Every tab is visited once, ending back on chats.
        listOf(R.id.action_contacts to ContactsFragment::class, R.id.action_sync to InviteFragment::class,
            R.id.action_favorites to FavoritesFragment::class, R.id.action_more to MoreFragment::class,
            R.id.action_chat to ChatsFragment::class).forEach { (id, cls) -> a.tab(id, cls) }
    }

    @Test
    fun moreTabMailsTermsSharesAndSettingsResultShowsASnackbar() {
        signIn("+14155550151")
        val a = landing()
        val more = a.tab(R.id.action_more, MoreFragment::class)
        // The feedback click starts an intent that carries the mail intent under EXTRA_INTENT, and
        // that inner intent is the one checked.
        val mail = more.click(R.id.tvFeedback)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val terms = more.click(R.id.tvTerms)!!
        assertEquals(TermsAndConditionsActivity::class.java.name, terms.component?.className)
        // The default passed here is true, so the assert fails unless the extra is present and
        // false.
        assertFalse(terms.getBooleanExtra("extra.require_action", true))
        val share = more.click(R.id.tvTellFriend)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals(a.getString(R.string.invite_message), share.getStringExtra(Intent.EXTRA_TEXT))

        more.findViewById<View>(R.id.tvSettings).performClick()
        // Settings is started for a result with REQUEST_SETTINGS_CHANGED, which is what lets the
        // landing screen react later.
        val toSettings = shadowOf(a).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name to LandingActivity.REQUEST_SETTINGS_CHANGED,
            toSettings.intent.component?.className to toSettings.requestCode)
        val s = Robolectric.buildActivity(SettingsActivity::class.java, toSettings.intent).setup().get()
        s.findViewById<View>(R.id.tvBlocked).performClick()
        assertEquals("Not implemented yet", ShadowToast.getTextOfLatestToast())
        assertEquals(DeleteAccountActivity::class.java.name, s.window.decorView.click(R.id.tvDeleteFromAll)?.component?.className)
        s.findViewById<View>(R.id.tvProfile).performClick()
        val toProfile = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(ProfileActivity::class.java.name, toProfile.component?.className)
        // A cancelled profile result must keep settings open; only RESULT_OK finishes it.
        shadowOf(s).receiveResult(toProfile, Activity.RESULT_CANCELED, null)
        assertFalse(s.isFinishing)
        shadowOf(s).receiveResult(toProfile, Activity.RESULT_OK, null)
        assertTrue(s.isFinishing)
        // Settings' result is relayed by hand; the landing activity must answer with the "Profile
        // updated" snackbar.
        shadowOf(a).receiveResult(toSettings.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        a.snackbar("Profile updated")
    }

    @Test
    fun inviteTabMailsAndTextsAndReportsMissingWhatsapp() {
        signIn("+14155550152")
        val a = landing()
        val invite = a.tab(R.id.action_sync, InviteFragment::class)
        val mail = invite.click(R.id.tvEmail)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        // Invite mail has no preset recipients, only the invite text.
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(a.getString(R.string.invite_message), mail.getStringExtra(Intent.EXTRA_TEXT))
        val sms = invite.click(R.id.tvContacts)!!
        assertEquals(Intent.ACTION_SENDTO to "smsto:", sms.action to sms.dataString)
        assertEquals(a.getString(R.string.app_name), sms.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(a.getString(R.string.invite_message), sms.getStringExtra("sms_body"))
        // With checkActivities(true), starting an intent that no installed activity resolves
        // fails, so nothing is recorded as started and the screen must show invite_not_found
        // instead.
        shadowOf(app).checkActivities(true)
        assertNull(invite.click(R.id.tvWhatsapp))
        a.snackbar(a.getString(R.string.invite_not_found))
    }
}
