/*
 * Shows a summary screen for a new group: the chosen users appear in a RecyclerView, with a
 * required group name field and a create action in the toolbar. newInstance turns the users into
 * parcelable Contact objects and stores them in the fragment arguments. onViewCreated reads them
 * back and hands them to a SummaryAdapter. Create validates the name and, when it is not blank,
 * passes the trimmed name to the parent NewGroupActivity through setGroupName. The home button
 * closes that activity instead.
 */
package com.pi.revolution.ui.chats.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.pi.general.getString
import com.pi.general.textwatchers.ClearErrorTextWatcher
import com.pi.revolution.R
import com.pi.revolution.core.models.Contact
import com.pi.revolution.ui.AbstractBaseFragment
import com.sendbird.android.User

class SummaryFragment : AbstractBaseFragment<NewGroupActivity>() {

    companion object {
        private const val ARGS_CONTACTS = "args.contacts"

        /**
         * Each Contact is built from the user's position in the list, nickname, profile URL and a
         * one-element list holding the user id, so three users give contacts with indexes 0, 1 and
         * 2.
         */
        fun newInstance(contacts: List<User>) = SummaryFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARGS_CONTACTS, ArrayList(contacts.mapIndexed { i, user -> Contact(i, user.nickname, user.profileUrl, listOf(user.userId)) }))
            }
        }
    }

    override val fragmentTitle: String get() = getString(R.string.group)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_summary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parentActivity?.setSupportActionBar(view.findViewById(R.id.toolbar))
        parentActivity?.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)

        // Expects the fragment to have been created through newInstance; without that argument
        // both non-null assertions throw.
        val contacts = arguments!!.getParcelableArrayList<Contact>(ARGS_CONTACTS)!!

        view.findViewById<RecyclerView>(R.id.rvContacts).apply {
            adapter = SummaryAdapter(parentActivity!!).also {
                it.set(contacts)
            }
        }

        view.findViewById<TextInputEditText>(R.id.etGroupName).apply {
            addTextChangedListener(ClearErrorTextWatcher(view.findViewById(R.id.etGroupName)))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_group_summary, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create -> {
                tryCreateGroup()
                true
            }
            android.R.id.home -> {
                parentActivity?.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun tryCreateGroup() {
        if (validate()) {
            val name = view!!.findViewById<TextInputEditText>(R.id.etGroupName).getString().trim()
            parentActivity?.setGroupName(name)
        }
    }

    /**
     * A name of only spaces counts as blank, so it fails and sets the required error;
     * tryCreateGroup trims a passing name before sending it.
     */
    private fun validate() = view!!.findViewById<TextInputEditText>(R.id.etGroupName).getString().isNotBlank().also {
        if (!it) {
            view!!.findViewById<TextInputEditText>(R.id.etGroupName).error = getString(R.string.required)
        }
    }
}
