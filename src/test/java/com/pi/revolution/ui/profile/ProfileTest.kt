/*
 * Drives the profile screen under Robolectric for a signed-in user. The name and email are edited
 * in child activities whose results are fed back by hand, and a camera answer is faked by writing
 * a file into the cache directory. The first test, which allows skipping, checks that OK results
 * fill the fields and a cancelled edit changes nothing. It then checks that submitting reaches the
 * landing screen with an uploaded 2048-byte photo. The second, opened with skipping off, checks
 * that a 20 MiB photo is refused and deleted, and that submitting finishes with RESULT_OK.
 */
package com.pi.revolution.ui.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.ui.main.LandingActivity
import java.io.File
import java.io.RandomAccessFile
import kotlinx.android.synthetic.main.activity_edit_profile_email.*
import kotlinx.android.synthetic.main.activity_edit_profile_name.*
import kotlinx.android.synthetic.main.activity_profile.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * EXTRA_CAN_SKIP controls the skip button, which the tests expect VISIBLE for true and GONE
     * for false.
     */
    private fun open(canSkip: Boolean) = Robolectric.buildActivity(ProfileActivity::class.java,
        Intent(app, ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_CAN_SKIP, canSkip)).setup()

    /** Opens the screen the profile started, acts on it, and hands its result back as Android does on return. */
    private fun <T : Activity> roundTrip(c: ActivityController<ProfileActivity>, cls: Class<T>, act: (T) -> Unit) {
        // Taking the pending request consumes it, so each round trip expects exactly one start
        // since the last one was read.
        val started = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component?.className)
        val child = Robolectric.buildActivity(cls, started).setup().get()
        act(child)
        // The result arrives while the profile screen is stopped, and its restart and resume run
        // only afterwards.
        c.pause().stop()
        shadowOf(c.get()).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        c.restart().resume()
    }

    /** The camera's answer: it wrote `bytes` bytes into photo.jpg and returned OK. */
    private fun takePhoto(c: ActivityController<ProfileActivity>, bytes: Long): File {
        c.get().ivEditAvatar.performClick()
        // The chooser may be started asynchronously, so the test peeks without consuming until it
        // is there and then takes it.
        waitUntil { shadowOf(c.get()).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val photo = File(app.cacheDir, ProfileActivity.IMAGE_FILENAME)
        // setLength pads the file with zeros to exactly the given size, e.g. 2048 bytes, while the
        // three written bytes stay at its start.
        RandomAccessFile(photo, "rw").use { it.write(byteArrayOf(-1, -40, -1)); it.setLength(bytes) }
        // The result intent carries no data, so the photo can reach the app only through the file
        // just written.
        shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, Intent())
        return photo
    }

    @Test
    fun editsNameEmailAndPhotoThenSubmitsAndGoesToLanding() {
        signIn("+14155550140")
        val c = open(canSkip = true)
        val a = c.get()
        assertEquals("+14155550140", a.tvPhoneNumber.text.toString())
        assertEquals("Name" to "Email", a.tvName.text.toString() to a.tvEmail.text.toString())
        assertFalse(a.bSubmit.isEnabled)
        assertEquals(View.VISIBLE, a.bSkip.visibility)

        a.tvName.performClick()
        roundTrip(c, EditProfileNameActivity::class.java) {
            // The first name is typed with spaces around it, yet the later checks expect "Ann", so
            // the surrounding spaces are dropped before saving.
            it.etFirstName.setText(" Ann "); it.etLastName.setText("Lee"); it.click(R.id.bOk)
        }
        a.tvEmail.performClick()
        roundTrip(c, EditProfileEmailActivity::class.java) { it.etEmail.setText("ann@x.io"); it.click(R.id.bOk) }
        a.tvEmail.performClick()
        roundTrip(c, EditProfileEmailActivity::class.java) { it.etEmail.setText("no@x.io"); it.click(R.id.bCancel) }
        assertEquals("Ann Lee" to "ann@x.io", a.tvName.text.toString() to a.tvEmail.text.toString())
        // Submit started disabled and is enabled only after the edits above.
        assertTrue(a.bSubmit.isEnabled)

        val photo = takePhoto(c, 2048)
        assertTrue(photo.exists())
        a.bSubmit.performClick()
        var next: Intent? = null
        // Other activities may have been started first, so the loop keeps draining started intents
        // until the landing screen appears.
        waitUntil { next = shadowOf(app).nextStartedActivity; next?.component?.className == LandingActivity::class.java.name }
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("Ann" to "Lee", userProfile.firstName to userProfile.lastName)
        assertEquals("ann@x.io", userProfile.email)
        // The message argument prints the actual URL if it fails to match files/, any prefix, then
        // "-photo.jpg" under the server's base URL.
        assertTrue(userProfile.image, userProfile.image.matches(Regex("${server.baseUrl()}files/.+-photo\\.jpg")))
        // Downloading the stored photo gives back 2048 bytes, the size of the fake camera file.
        assertEquals(2048, java.net.URL(userProfile.image).readBytes().size)
    }

    @Test
    fun fromSettingsSubmitReturnsOkAndOversizedPhotoIsRefused() {
        signIn("+14155550141")
        userProfile.firstName = "Bo"; userProfile.lastName = "Ray"
        val c = open(canSkip = false)
        val a = c.get()
        assertEquals(View.GONE, a.bSkip.visibility)
        assertEquals("Bo Ray", a.tvName.text.toString())

        // 20L shl 20 is 20 × 1,048,576 = 20,971,520 bytes.
        val photo = takePhoto(c, 20L shl 20)
        // The size dialog is added in a pending fragment transaction, and findFragmentByTag sees
        // it only after the transaction runs.
        c.get().supportFragmentManager.executePendingTransactions()
        assertTrue(a.supportFragmentManager.findFragmentByTag("SIZE_EXCEED") is DialogFragment)
        assertFalse(photo.exists())

        a.bSubmit.performClick()
        waitUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // No photo was accepted, so image stays empty and the preset first name is kept.
        assertEquals("", userProfile.image)
        assertEquals("Bo", userProfile.firstName)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
