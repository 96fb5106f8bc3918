/*
 * Asks for permission to read contacts on start, then lists the device's phone contacts so the
 * user can pick whom to invite. Control flows from the permission result to getContacts and then
 * setupAdapter. A button click reads the selected numbers from the adapter and sends invites only
 * once at least MIN_NUM_INVITES are picked. A successful invite stores the returned profile info
 * and restarts the task at ProfileActivity.
 */
package com.pi.revolution.ui.onboarding

import android.Manifest.permission.READ_CONTACTS
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.pi.coroutines.ServiceManager
import com.pi.revolution.R
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.ui.AbstractBaseActivity
import com.pi.revolution.ui.profile.ProfileActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.activity_welcome.*
import kotlinx.coroutines.launch

/**
 * Minimum number of contacts to invite.
 */
private const val MIN_NUM_INVITES: Int = 3

/**
 * Activity to let the user invite their contacts.
 */
class WelcomeActivity : AbstractBaseActivity() {

    /**
     * Stays null when permission is denied or no contacts were found; inviteSelectedContacts then
     * treats that as an empty selection.
     */
    private var adapter: PhoneContactsAdapter? = null
    private lateinit var accountRepository: AccountRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Being lateinit, this must be assigned before any click can reach sendInvites.
        accountRepository = ServiceManager.get(AccountRepository::class.java)

        bInviteContacts.setOnClickListener { inviteSelectedContacts() }
        getContactPermission()
    }

    /**
     * Requests contact permission from the user.
     */
    private fun getContactPermission() {
        // firstOrError turns the request into a Single carrying one granted-or-denied result.
        val request = RxPermissions(this)
                .request(READ_CONTACTS)
                .firstOrError()

        request.subscribeBy(
                onError = { showError(it) },
                onSuccess = { granted ->
                    if (granted) {
                        getContacts()
                    } else {
                        showError(R.string.welcome_contact_permission)
                    }
                }
        )
    }

    /**
     * Loads the phone contacts of the device.
     */
    private fun getContacts() {
        val infoList = mutableListOf<ContactInvite>()

        // A null cursor is skipped, leaving an empty list. Rows are phone numbers, not people, so
        // a contact with two numbers appears twice.
        contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)?.run {
            while (moveToNext()) {
                val name = getString(getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME))
                val number = getString(getColumnIndex(CommonDataKinds.Phone.NUMBER))
                // Strips parentheses, whitespace and dashes, e.g. "(555) 123-4567" becomes
                // "5551234567"; a leading "+" is kept.
                val normalizedNumber = number.replace("[()\\s-]+".toRegex(), "")
                infoList += ContactInvite(name, normalizedNumber)
            }

            close()
        }

        setupAdapter(infoList)
    }

    /**
     * Sets-up recycler view with the given info.
     */
    private fun setupAdapter(contacts: List<ContactInvite>) {
        // On an empty list the adapter stays null and only the no-contacts message is shown.
        if (contacts.isNotEmpty()) {
            adapter =  PhoneContactsAdapter(contacts)
            rvInviteContacts.layoutManager = LinearLayoutManager(this)
            rvInviteContacts.adapter = adapter
            tvNoContacts.isVisible = false
        } else {
            tvNoContacts.isVisible = true
        }
    }

    /**
     * Sends invites to selected contacts from the list, if there are at least 3 entries.
     */
    private fun inviteSelectedContacts() {
        val selectedContacts = adapter?.getInvitePhoneNumbers() ?: listOf()
        // For example, with 2 selected, 2 < 3 shows the minimum-invite error, while 3 or more are
        // sent.
        if (selectedContacts.size >= MIN_NUM_INVITES) {
            sendInvites(selectedContacts)
        } else if (selectedContacts.size < MIN_NUM_INVITES) {
            showError(R.string.welcome_min_invite)
        }
    }

    /**
     * Asks the account repository to invite the given contact numbers.
     */
    private fun sendInvites(phoneNumbers: List<String>) = launch {
        // Cancellation is caught before the general case, so leaving the screen mid-request shows
        // no error.
        try {
            val newInfo = accountRepository.invite(userProfile.token, phoneNumbers)
            // Profile info is updated before navigating, so the next screen sees the post-invite
            // state.
            userProfile.setProfileInfo(newInfo)
            proceed()
        } catch (ex: CancellationException) {
            // Swallow error when the coroutine is cancelled.
        } catch (ex: Throwable) {
            showError(ex)
        }
    }

    /**
     * Launches [ProfileActivity] to let the user set-up their profile info
     */
    private fun proceed() {
        // NEW_TASK with CLEAR_TASK removes this activity and the rest of the onboarding stack, so
        // Back cannot return here.
        val intent = Intent(this, ProfileActivity::class.java)
                .putExtra(ProfileActivity.EXTRA_CAN_SKIP, true)
                .setFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

}
