/*
 * Runs a two-step group-creation flow: it opens with the contact picker, and when that fragment
 * hands back the chosen users it slides in the summary fragment. The summary step then supplies a
 * group name, and the activity returns that name and the chosen users to its caller before
 * closing. setContacts must run before setGroupName, because contacts is lateinit.
 */
package com.pi.revolution.ui.chats.group

import android.content.Intent
import android.os.Bundle
import com.pi.revolution.R
import com.pi.revolution.ui.GradientStatusBarActivity
import com.pi.revolution.core.common.ParcelableByteArray
import com.sendbird.android.User

class NewGroupActivity : GradientStatusBarActivity() {
    private lateinit var contacts: List<User>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_group)

        showFragment(SelectContactsFragment.newInstance(), R.id.vContent, false)
    }

    fun setContacts(contacts: List<User>) {
        this.contacts = contacts
        showFragmentSlide(SummaryFragment.newInstance(contacts), R.id.vContent, false)
    }

    fun setGroupName(groupName: String) {
        val result = Intent()
            .putExtra(RESULT_EXTRA_GROUP_NAME, groupName)
        // Each user is serialized to bytes and wrapped in ParcelableByteArray, so the list can
        // travel as a parcelable array list extra.
        val serializedContacts = ArrayList(contacts.map { ParcelableByteArray(it.serialize()) })
        setResult(RESULT_CODE_CREATE_NEW_GROUP, result.putParcelableArrayListExtra(RESULT_EXTRA_CONTACTS, serializedContacts))
        finish()
    }

    companion object {
        const val RESULT_CODE_CREATE_NEW_GROUP = 101
        const val RESULT_EXTRA_GROUP_NAME = "result.group_name"
        const val RESULT_EXTRA_CONTACTS = "result.contacts"
    }
}
