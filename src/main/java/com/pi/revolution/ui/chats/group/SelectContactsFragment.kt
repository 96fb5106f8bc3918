/*
 * First step of group creation: it asks for the contacts permission, loads the phone contacts into
 * a SelectContactsAdapter, and on the toolbar's next action passes the checked users to
 * NewGroupActivity.setContacts. The adapter field stays null until loading finishes, so pressing
 * next before then sends an empty list. A refused permission or a request error shows a message
 * and closes the activity.
 */
package com.pi.revolution.ui.chats.group

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pi.coroutines.ServiceManager
import com.pi.general.hide
import com.pi.general.show
import com.pi.revolution.R
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.revolution.ui.AbstractBaseFragment
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SelectContactsFragment : AbstractBaseFragment<NewGroupActivity>() {
    private var adapter: SelectContactsAdapter? = null
    private lateinit var contactsRepository: ContactsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the next action would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_select_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parentActivity?.setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
        parentActivity?.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)

        getPermissionToShowContacts()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_group_selection, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {
                // The close icon set on the home button ends the whole flow without setting a
                // result.
                parentActivity?.finish()
                true
            }
            R.id.action_next -> {
                // An empty selection is still forwarded, so the summary step can be reached with
                // no contacts.
                val contacts = adapter?.getSelected() ?: emptyList()
                parentActivity?.setContacts(contacts)
                true
            }
            else            -> super.onOptionsItemSelected(item)
        }
    }

    override val fragmentTitle: String get() = getString(R.string.group)

    private fun getPermissionToShowContacts() {
        // Only the first grant result is taken, which turns the permission stream into a single
        // success or error.
        RxPermissions(this).request(Manifest.permission.READ_CONTACTS)
            .firstOrError()
            .subscribeBy(onError = {
                parentActivity?.showError(it) { parentActivity?.finish() }
            }, onSuccess = {
                if (it) {
                    showListOfContacts()
                } else {
                    parentActivity
                        ?.showError(R.string.error_permission_required_contacts) { parentActivity?.finish() }
                }
            })
    }

    /**
     * The progress bar stays visible while retrievePhoneContacts runs, and the adapter is attached
     * only once the list is ready.
     */
    private fun showListOfContacts(): Job = launch {
        requireView().findViewById<ProgressBar>(R.id.pbLoading).show()
        contactsRepository = ServiceManager.get(ContactsRepository::class.java)
        val list = contactsRepository.retrievePhoneContacts(requireContext())
        // The host activity serves as the adapter's context, and the non-null assertion throws if
        // the fragment is no longer attached at this point.
        val adapter = SelectContactsAdapter(parentActivity!!)
        adapter.setData(list)
        this@SelectContactsFragment.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvContacts).adapter = adapter
        requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()
    }

    companion object {

        fun newInstance(): SelectContactsFragment {
            return SelectContactsFragment()
        }
    }
}
