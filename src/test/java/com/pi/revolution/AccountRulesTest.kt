/*
 * Tests account rules through the accounts and userProfile objects of the shared test setup. They
 * cover account creation and image upload, the 0/1 boolean JSON encoding, phone-number-to-user-id
 * conversion, and profile field clearing.
 */
package com.pi.revolution

import com.google.gson.JsonParseException
import com.pi.gson.deserializers.BooleanAsIntAdapter
import com.pi.revolution.core.exceptions.UserAlreadyExistsException
import com.pi.revolution.core.messaging.utils.UserUtils
import com.pi.revolution.core.models.Profile
import com.pi.revolution.core.network.NetworkInstance
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest : AppTest() {

    @Test
    fun createReportsTakenNumberAndUpdateSendsImagePart() = runBlocking {
        val token = accounts.create("+16502530730").token
        // The same number written with spaces is expected to count as taken, so duplicates are
        // found after normalizing.
        val taken = runCatching { accounts.create("+1 650 253 0730") }.exceptionOrNull()
        assertTrue(taken is UserAlreadyExistsException)
        assertEquals("An account already exists for +16502530730", taken!!.message)
        // An empty number is expected to fail on the server as HTTP 400, surfaced as Retrofit's
        // HttpException.
        assertEquals(400, (runCatching { accounts.create("") }.exceptionOrNull() as HttpException).code())

        // A missing file is expected not to fail the update; the profile comes back without an
        // image.
        val noImage = accounts.update(token, "Ann", "Lee", "ann@example.com", File("/no/such.png"))
        assertEquals("Ann" to null, noImage.firstName to noImage.image)
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val url = accounts.update(token, "Ann", "Lee", "ann@example.com", file).image!!
        assertTrue(url.endsWith(file.name))
        val connection = URL(url).openConnection() as HttpURLConnection
        // The served type is image/jpeg although the file ends in .png, so the type does not
        // follow the file name.
        assertEquals("image/jpeg", connection.contentType)
        assertArrayEquals(byteArrayOf(1, 2, 3), connection.inputStream.readBytes())
    }

    @Test
    fun booleansTravelAsZeroOrOne() {
        assertTrue(NetworkInstance.gson.fromJson("""{"unlocked":1}""", Profile::class.java).unlocked)
        assertFalse(NetworkInstance.gson.fromJson("""{"unlocked":0}""", Profile::class.java).unlocked)
        val adapter = BooleanAsIntAdapter()
        // Traced: the strings "1" and "0" decode like true and false, the number 2 reads as true,
        // and JSON null stays null.
        assertEquals(listOf(true, false, true, false, true, null),
            listOf("true", "false", "\"1\"", "\"0\"", "2", "null").map { adapter.fromJson(it) })
        assertEquals("1" to "0", adapter.toJson(true) to adapter.toJson(false))
        // A non-digit string is rejected rather than read as false.
        assertThrows(JsonParseException::class.java) { adapter.fromJson("\"yes\"") }
    }

    @Test
    fun userIdIsE164WithDigitsAsFallback() {
        // A ten-digit national number gains the +1 country code; one too short to parse keeps only
        // its digits behind a plus.
        assertEquals("+16502530700", UserUtils.getId("(650) 253-0700"))
        assertEquals("+442079460958", UserUtils.getId("+44 20 7946 0958"))
        assertEquals("+555123", UserUtils.getId("(555) 123"))
    }

    @Test
    fun emptyProfileFieldsAreDeletedAndClearKeepsTermsAndDevice() {
        val p = userProfile
        p.firstName = "Ann"
        // hasName needs both first and last name.
        assertFalse(p.hasName)
        p.lastName = "Lee"
        assertTrue(p.hasName)
        p.lastName = ""
        p.email = "ann@example.com"
        p.image = "http://x/a.png"
        p.image = ""
        p.token = ""
        assertEquals(listOf(false, true, false, true), listOf(p.hasName, p.hasEmail, p.hasImage, p.hasToken))
        // This Profile has no email, so setProfileInfo clears it and hasEmail turns false.
        p.setProfileInfo(Profile(token = "t", id = 7, firstName = "A", lastName = "B", image = "i", unlocked = true))
        assertEquals(listOf(true, false, true, true), listOf(p.hasName, p.hasEmail, p.hasImage, p.unlocked))
        // Set just before clear() so the last assertion shows these two survive it.
        p.deviceToken = "device"
        p.hasAcceptedTermsAndConditions = true
        p.hasBeenVerified = true
        p.phoneNumber = "+16502530700"
        p.clear()
        assertFalse(p.hasToken || p.hasName || p.hasImage || p.hasBeenVerified || p.unlocked)
        assertEquals(listOf(-1L, "", emptySet<String>()), listOf(p.id, p.phoneNumber, p.favorites))
        assertTrue(p.hasAcceptedTermsAndConditions && p.deviceToken == "device")
    }
}
