package com.pi.revolution

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import com.pi.coroutines.ServiceManager
import com.pi.revolution.core.models.Profile
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.stubs.AccountServer
import com.pi.revolution.stubs.ContactsProvider
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdServer
import com.sendbird.android.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared set-up: the stand-in account server (started once, before the app's NetworkInstance reads
 * revolution.baseUrl), a fresh chat service and contacts provider for each test, and waiting helpers.
 */
abstract class AppTest {
    companion object {
        lateinit var server: AccountServer

        @BeforeClass @JvmStatic
        fun startServer() {
            if (!::server.isInitialized) {
                server = AccountServer.start(0)
                System.setProperty("revolution.baseUrl", server.baseUrl())
            }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()
    val userProfile: UserProfile get() = ServiceManager[UserProfile::class.java]
    val accounts: AccountRepository get() = ServiceManager[AccountRepository::class.java]

    @Before
    fun resetServices() {
        SendBirdServer.reset()
        ContactsProvider.clear()
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider caches its roots statically, and each Robolectric test has another data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper (callbacks, coroutines on Main) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Registers and verifies phone on the server (three invites unlock it) and stores it as the app does. */
    fun signIn(phone: String, name: String = "Me", unlocked: Boolean = true): Profile = runBlocking {
        val created = accounts.create(phone)
        var profile = accounts.verify(created.token, server.lastCode(phone))
        if (unlocked) profile = accounts.invite(profile.token, listOf("+15550000001", "+15550000002", "+15550000003"))
        userProfile.setProfileInfo(profile)
        userProfile.phoneNumber = phone
        userProfile.hasBeenVerified = true
        userProfile.hasAcceptedTermsAndConditions = true
        SendBirdServer.createUser(profile.messagingId, name, "")
        profile
    }

    /** Connects the chat service as the signed-in user. */
    fun connect(): User {
        var user: User? = null
        SendBird.connect(userProfile.messagingId, userProfile.messagingToken) { u, _ -> user = u }
        waitUntil { user != null }
        return user!!
    }

    /** A person who uses the app: a device contact with a mobile number and a chat user. */
    fun appUser(name: String, phone: String): User {
        ContactsProvider.addContact(name, phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        return SendBirdServer.createUser(phone, name, "")
    }
}
