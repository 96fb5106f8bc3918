/*
 * Checks the account-deletion screen under Robolectric. The delete button stays disabled until a
 * full local number is typed. A confirmed deletion with a number other than the signed-in one
 * shows an error snackbar and leaves both the token and the form usable. The signed-in number
 * signs the user out, opens registration and frees the phone so it can register again. The nested
 * helper types a number, opens the confirmation dialog, checks its message and presses the
 * positive button.
 */
package com.pi.revolution.ui.more

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.hbb20.CountryCodePicker
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.ui.onboarding.RegistrationActivity
import kotlinx.android.synthetic.main.activity_delete_account.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest : AppTest() {

    @Test
    fun deletesOnlyTheConfirmedOwnNumberThenSignsOut() {
        signIn("+16502530000")
        val a = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup().get()
        (a.countryPicker as CountryCodePicker).setCountryForNameCode("US")
        assertFalse(a.bDeleteAccount.isEnabled)
        a.etPhoneNumber.setText("650253")
        assertFalse(a.bDeleteAccount.isEnabled)

        fun deleteAndConfirm(number: String) {
            a.etPhoneNumber.setText(number)
            assertTrue(a.bDeleteAccount.isEnabled)
            a.bDeleteAccount.performClick()
            // The dialog appears asynchronously, so the helper polls for it rather than reading it
            // straight after the click.
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(a.getString(R.string.delete_confirmation),
                dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        deleteAndConfirm("6502530001")
        // "6502530001" differs from the signed-in +16502530000 only in its last digit, so the
        // deletion is refused and the test waits for the snackbar text.
        waitUntil { a.findViewById<TextView>(R.id.snackbar_text)?.text == "The phone number does not match this account" }
        assertTrue(a.bDeleteAccount.isEnabled && a.etPhoneNumber.isEnabled)
        assertTrue(userProfile.hasToken)

        deleteAndConfirm("6502530000")
        var next: Intent? = null
        // nextStartedActivity consumes the started intent, so the value is kept in next from
        // inside the polling block.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(RegistrationActivity::class.java.name, next!!.component?.className)
        assertFalse(userProfile.hasToken)
        runBlocking { accounts.create("+16502530000") } // gone from the server: registers anew, no 403
    }
}
