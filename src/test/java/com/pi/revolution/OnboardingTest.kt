/*
 * Drives the onboarding screens under Robolectric against the account server and the SendBird
 * server that AppTest prepares: the terms screen, phone registration, code confirmation, the
 * welcome invite list, sign-out on an unauthorized reply and the mapping of failures to messages.
 * Each test builds an activity, fills fields and clicks, then lets the main looper run through
 * waitUntil or dialog() before it reads back the newest dialog, the snackbar or the next started
 * intent. The stored UserProfile and the server's last code per phone carry state from one step to
 * the next. registration() must pick the US country first, so that the ten digits typed become a
 * +1 number.
 */
package com.pi.revolution

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bugsnag.android.Bugsnag
import com.hbb20.CountryCodePicker
import com.pi.coroutines.ServiceManager
import com.pi.revolution.core.exceptions.UserAlreadyExistsException
import com.pi.revolution.core.persistance.impl.UserProfileImpl
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.revolution.core.repositories.FilesRepository
import com.pi.revolution.core.repositories.impl.AccountRepositoryImpl
import com.pi.revolution.core.repositories.impl.ContactsRepositoryImpl
import com.pi.revolution.core.repositories.impl.FilesRepositoryImpl
import com.pi.revolution.stubs.ContactsProvider
import com.pi.revolution.ui.onboarding.ConfirmPhoneFragment
import com.pi.revolution.ui.onboarding.RegistrationActivity
import com.pi.revolution.ui.onboarding.WelcomeActivity
import com.pi.revolution.ui.profile.ProfileActivity
import com.pi.revolution.ui.termsandconditions.TermsAndConditionsActivity
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {

    /**
     * Idles the main looper first, so a dialog posted by a pending callback is showing before the
     * newest one is read; a non-AlertDialog or no dialog gives null.
     */
    private fun dialog(): AlertDialog? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as? AlertDialog
    }

    /**
     * Null while no dialog is showing, which lets waitUntil poll on it.
     */
    private fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Null until a snackbar has been added to the activity's views, so it can serve as a waitUntil
     * condition.
     */
    private fun snackText(a: Activity) = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so the one seen inside the
     * condition is kept in next; a second read would return null or a later intent.
     */
    private fun started(a: Activity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(a).nextStartedActivity?.also { next = it } != null }
        return next!!
    }
    /**
     * The confirm step counts as reached once the container holds a ConfirmPhoneFragment.
     */
    private fun onConfirm(a: RegistrationActivity) =
        a.supportFragmentManager.findFragmentById(R.id.flContainer) is ConfirmPhoneFragment

    /**
     * With the US picked, "6502530700" is stored and sent as "+16502530700", the form the later
     * asserts use.
     */
    private fun registration() = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        .also { it.findViewById<CountryCodePicker>(R.id.countryPicker).setCountryForNameCode("US") }

    /**
     * Only types and clicks; the request runs asynchronously, so callers wait for its outcome. The
     * same activity is returned so calls can be chained.
     */
    private fun getCode(a: RegistrationActivity, number: String): RegistrationActivity {
        a.findViewById<EditText>(R.id.etPhoneNumber).setText(number)
        a.findViewById<View>(R.id.bGetCode).performClick()
        return a
    }

    /**
     * Contacts are named C0, C1 and so on in argument order. The wait for one child per number
     * means every row is bound, because findViewHolderForAdapterPosition throws through !! for any
     * row that is not laid out.
     */
    private fun welcome(vararg numbers: String): Pair<WelcomeActivity, List<CheckBox>> {
        numbers.forEachIndexed { i, n -> ContactsProvider.addContact("C$i", n, Phone.TYPE_MOBILE) }
        val w = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val rv = w.findViewById<RecyclerView>(R.id.rvInviteContacts)
        waitUntil { rv.childCount == numbers.size }
        return w to numbers.indices.map { rv.findViewHolderForAdapterPosition(it)!!.itemView as CheckBox }
    }

    @Test
    fun appStartSetsUpBugsnagSendBirdAndServices() {
        // Application start-up alone must have configured Bugsnag and bound each repository in
        // ServiceManager to its Impl class.
        assertEquals("production", Bugsnag.getClient().config.releaseStage)
        assertTrue(userProfile is UserProfileImpl && accounts is AccountRepositoryImpl)
        assertTrue(ServiceManager[ContactsRepository::class.java] is ContactsRepositoryImpl)
        assertTrue(ServiceManager[FilesRepository::class.java] is FilesRepositoryImpl)
        var result: Pair<String?, SendBirdException?>? = null
        // An empty token is passed; the callback records the user id and the error, and the test
        // expects the id back with no error.
        SendBird.connect("+16502530799", "") { u, e -> result = u?.userId to e }
        waitUntil { result != null }
        assertEquals("+16502530799" to null, result)
    }

    @Test
    fun termsNeedAgreeWhenRequiredAndOnlyShowFromMore() {
        val required = Intent(app, TermsAndConditionsActivity::class.java)
            .putExtra(TermsAndConditionsActivity.EXTRA_REQUIRE_ACTION, true)
        // With EXTRA_REQUIRE_ACTION true, the bottom bar with Agree and Disagree is shown.
        val terms = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, required).setup().get()
        assertEquals("file:///android_asset/TermsAndConditions.html",
            shadowOf(terms.findViewById<WebView>(R.id.wvContent)).lastLoadedUrl)
        assertTrue(terms.findViewById<View>(R.id.vBottomBar).isShown)
        // Back and Disagree must both leave the required screen open and the flag unset; Disagree
        // shows the required-terms dialog instead.
        terms.onBackPressed()
        terms.findViewById<View>(R.id.bDisagree).performClick()
        assertEquals(app.getString(R.string.terms_and_conditions_required_message), dialogText())
        assertFalse(terms.isFinishing || userProfile.hasAcceptedTermsAndConditions)
        // Only Agree stores acceptance, finishes and returns RESULT_CODE_TERMS_ACCEPTED.
        terms.findViewById<View>(R.id.bAgree).performClick()
        assertTrue(terms.isFinishing && userProfile.hasAcceptedTermsAndConditions)
        assertEquals(TermsAndConditionsActivity.RESULT_CODE_TERMS_ACCEPTED, shadowOf(terms).resultCode)

        // Reset so the second screen can be shown not to set it.
        userProfile.hasAcceptedTermsAndConditions = false
        // The same intent is reused with the extra overwritten to false: read-only mode, with an
        // up arrow and no bottom bar.
        val shown = Robolectric.buildActivity(TermsAndConditionsActivity::class.java,
            required.putExtra(TermsAndConditionsActivity.EXTRA_REQUIRE_ACTION, false)).setup().get()
        assertFalse(shown.findViewById<View>(R.id.vBottomBar).isShown)
        assertTrue(shown.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shown.onBackPressed()
        assertTrue(shown.isFinishing)
        // Backing out of the read-only screen finishes it without accepting the terms.
        assertFalse(userProfile.hasAcceptedTermsAndConditions)
    }

    @Test
    fun registerStoresProfileAndGoesOnOnlyWithTokenWhenTaken() {
        val a = registration()
        val picker = a.findViewById<CountryCodePicker>(R.id.countryPicker)
        val bGetCode = a.findViewById<View>(R.id.bGetCode)
        // Six digits are not a full US number, so the button stays disabled.
        a.findViewById<EditText>(R.id.etPhoneNumber).setText("650253")
        assertFalse(bGetCode.isEnabled)
        getCode(a, "6502530700")
        waitUntil { onConfirm(a) }
        assertEquals(picker.formattedFullNumber, userProfile.phoneNumber)
        // Creation alone stores a token and a positive id; the account stays locked until invites.
        assertTrue(userProfile.token.isNotEmpty() && userProfile.id > 0 && !userProfile.unlocked)
        // The server keeps a six-character code per phone in the full +1 form.
        assertEquals(6, server.lastCode("+16502530700")!!.length)

        val token = userProfile.token
        // Clearing the profile drops the token, so registering the same number again meets an
        // existing account.
        userProfile.clear()
        val b = getCode(registration(), "6502530700")
        waitUntil { snackText(b) != null }
        assertEquals("An account already exists for +16502530700", snackText(b))
        // With no token held, the existing-account reply is shown as a snackbar and the flow stays
        // on the phone step.
        assertFalse(onConfirm(b) || userProfile.hasToken)
        // Putting the earlier token back lets the same click move on to the confirm step: an
        // existing number goes ahead only when its token is held.
        userProfile.token = token
        b.findViewById<View>(R.id.bGetCode).performClick()
        waitUntil { onConfirm(b) }

        // The screen is turned while the account is being created: the app doesn't crash.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Uncaught exceptions from the looper are collected instead of failing the thread, so the
        // final assert can list them.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val turned = Robolectric.buildActivity(RegistrationActivity::class.java).setup()
        turned.get().findViewById<CountryCodePicker>(R.id.countryPicker).setCountryForNameCode("US")
        // The click, a looper pass and recreate all run while this thread holds the server
        // object's monitor, so any server code that synchronizes on that object has to wait until
        // the activity has been recreated.
        synchronized(server) {
            getCode(turned.get(), "6502530706")
            shadowOf(Looper.getMainLooper()).idle()
            turned.recreate()
        }
        // Idled after the monitor is released, so the pending reply is delivered after the
        // recreate.
        shadowOf(Looper.getMainLooper()).idle()
        // The previous handler is restored before asserting, so a failure here doesn't leave the
        // collecting handler installed.
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun confirmCodeConnectsAndOpensWelcomeOrUnlockedProfile() {
        val a = getCode(registration(), "6502530701")
        waitUntil { onConfirm(a) }
        val bSubmit = a.findViewById<View>(R.id.bSubmit)
        // Submit stays disabled while the code field is empty.
        assertFalse(bSubmit.isEnabled)
        a.findViewById<View>(R.id.bResendCode).performClick()
        waitUntil { snackText(a) != null }
        assertEquals("A new code was sent to +16502530701", snackText(a))
        // The code is padded with spaces and must still enable Submit and verify.
        a.findViewById<EditText>(R.id.etCode).setText(" ${server.lastCode("+16502530701")} ")
        assertTrue(bSubmit.isEnabled)
        bSubmit.performClick()
        // A locked account goes to WelcomeActivity after the code is confirmed, and is connected
        // to SendBird with its phone as the messaging id.
        assertEquals(WelcomeActivity::class.java.name, started(a).component!!.className)
        assertTrue(userProfile.hasBeenVerified && !userProfile.unlocked)
        assertEquals("+16502530701", userProfile.messagingId)
        assertEquals("+16502530701", SendBird.getCurrentUser()?.userId)

        val b = getCode(registration(), "6502530702")
        waitUntil { onConfirm(b) }
        // getCode has already stored the new account's token, so these three invites unlock
        // 6502530702 before its code is submitted.
        runBlocking { accounts.invite(userProfile.token, listOf("+16502530703", "+16502530704", "+16502530705")) }
        b.findViewById<EditText>(R.id.etCode).setText(server.lastCode("+16502530702"))
        b.findViewById<View>(R.id.bSubmit).performClick()
        val profile = started(b)
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // An unlocked account skips Welcome and opens ProfileActivity with EXTRA_CAN_SKIP set.
        assertTrue(profile.getBooleanExtra("EXTRA_CAN_SKIP", false) && userProfile.unlocked)
    }

    @Test
    fun invitingAtLeastThreeContactsUnlocks() {
        signIn("+16502530710", unlocked = false)
        val (w, boxes) = welcome("+1 (650) 253-0711", "+1 650 253 0712", "+16502530713", "+16502530714")
        // The label joins the contact name and the number in +1 form, though the number was stored
        // with brackets and spaces.
        assertEquals("C0 +16502530711", boxes[0].text)
        // The asserts only hold if rows start checked: unchecking two of four leaves two, under
        // the minimum, which brings up the dialog; checking one again makes three, which unlocks
        // the account.
        boxes[0].performClick()
        boxes[1].performClick()
        w.findViewById<View>(R.id.bInviteContacts).performClick()
        assertEquals(app.getString(R.string.welcome_min_invite), dialogText())
        boxes[1].performClick()
        w.findViewById<View>(R.id.bInviteContacts).performClick()
        assertEquals(ProfileActivity::class.java.name, started(w).component!!.className)
        assertTrue(userProfile.unlocked)

        ContactsProvider.clear()
        // With no contacts, the empty-state view is shown.
        val none = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertTrue(none.findViewById<View>(R.id.tvNoContacts).isShown)
    }

    @Test
    fun unauthorizedAsksToSignOutAndLogoutOpensRegistration() {
        signIn("+16502530720", unlocked = false)
        // The server refuses this token, so the invite request gets an unauthorized reply.
        userProfile.token = "expired"
        val (w, _) = welcome("+16502530721", "+16502530722", "+16502530723")
        w.findViewById<View>(R.id.bInviteContacts).performClick()
        waitUntil { dialogText() == app.getString(R.string.error_unauthorized) }
        // The token is kept until the user confirms the dialog.
        assertTrue(userProfile.hasToken)
        // Confirming signs out: the token, the verified flag and the messaging id are cleared, and
        // RegistrationActivity opens as a new task that clears the old one.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(userProfile.hasToken || userProfile.hasBeenVerified)
        assertEquals("", userProfile.messagingId)
        val registration = started(w)
        assertEquals(RegistrationActivity::class.java.name, registration.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, registration.flags)
    }

    @Test
    fun showErrorMapsFailuresToMessages() {
        val a = registration()
        // Wraps a raw error response of the given code and body in the exception retrofit raises
        // for it.
        fun http(code: Int, body: String) = HttpException(
            Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body)))
        // Each call shows a new dialog, and dialogText reads the newest, so messages are checked
        // one at a time.
        fun shown(t: Throwable, signOut: Boolean = true): String? {
            a.showError(t, signOutIfUnauthorized = signOut)
            return dialogText()
        }
        val connection = app.getString(R.string.error_connection)
        val generic = app.getString(R.string.error_server_generic)
        // Connection, DNS and timeout failures all map to one connection message.
        assertEquals(connection, shown(ConnectException()))
        assertEquals(connection, shown(UnknownHostException()))
        assertEquals(connection, shown(SocketTimeoutException()))
        // A 400 with a JSON message shows that message, while a 500 shows the generic text even
        // when it carries one, and so does a body that isn't JSON.
        assertEquals("Bad phone", shown(http(400, """{"message":"Bad phone"}""")))
        assertEquals(generic, shown(http(500, """{"message":"Trace"}""")))
        assertEquals(generic, shown(http(404, "<html>")))
        // A 401 shows the server's message; signing out is turned off here.
        assertEquals("Expired", shown(http(401, """{"message":"Expired"}"""), signOut = false))
        // UserAlreadyExistsException shows the message of the 403 it wraps.
        assertEquals("Taken", shown(UserAlreadyExistsException(http(403, """{"message":"Taken"}"""))))
        assertEquals(generic, shown(IllegalStateException("boom")))
        // No call started an activity, so none of these failures signed the user out.
        assertNull(shadowOf(a).peekNextStartedActivity())
    }
}
