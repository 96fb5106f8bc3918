/*
 * Shows the device's phone contacts as a searchable list with sticky headers, and lets the user
 * favorite or unfavorite a contact or open a chat with one. On each resume the fragment checks the
 * READ_CONTACTS permission, and showListOfContacts loads the contacts into allContacts.
 * setFilteredContacts then narrows them by the current query and hands the result to the adapter.
 * A delayed search listener updates the query, and showError swaps the list for an error text and
 * retry button. The repositories are fetched in onCreate and userProfile in onResume, so the
 * coroutine methods depend on both having run.
 */
package com.pi.revolution.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import com.bugsnag.android.Bugsnag
import com.pi.coroutines.ServiceManager
import com.pi.general.DelayedQueryTextListener
import com.pi.general.hide
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.exceptions.NoValidContactsException
import com.pi.revolution.core.messaging.utils.GroupChannelUtils
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.chat.ChatActivity
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.utils.hasPermission
import com.pi.views.recyclerview.DividerItemDecoration
import com.sendbird.android.User
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import timber.log.Timber

class ContactsFragment : AbstractBaseFragment<LandingActivity>() {

    companion object {

        /**
         * Bundle key under which the search text survives recreation of the fragment.
         */
        private const val KEY_QUERY = "key.query"
    }

    private lateinit var contactsRepository: ContactsRepository

    private lateinit var accountRepository: AccountRepository

    private lateinit var contactAdapter: ContactsAdapter

    /**
     * The unfiltered result of the last successful load; while it is empty, a search triggers a
     * full reload and the progress bar is shown during loading.
     */
    private var allContacts: List<User> = emptyList()

    /**
     * Set on every onResume from the hosting activity; favorite and unfavorite read its token, so
     * they must not run before the first resume.
     */
    lateinit var userProfile: UserProfile

    override val fragmentTitle: String get() {
        return getString(R.string.add_contact)
    }

    /**
     * Current search text; null until the user types or a saved value is restored in onCreate.
     */
    private var query: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        accountRepository = ServiceManager.get(AccountRepository::class.java)
        contactsRepository = ServiceManager.get(ContactsRepository::class.java)

        displayHomeAsUpEnabled = false

        // The restored text is only used for filtering and is not written back into the
        // SearchView.
        query = savedInstanceState?.getString(KEY_QUERY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // StickyHeaderDecoration takes the same adapter as its header source, so the adapter
        // serves both rows and section headers.
        contactAdapter = ContactsAdapter(this, (context as LandingActivity).userProfile)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvContacts)
        recyclerView.adapter = contactAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext()))
        recyclerView.addItemDecoration(StickyHeaderDecoration(contactAdapter))

        // search_close_btn is the SearchView's own close button; clicking it sets an empty query
        // without submitting and drops focus, and the null check skips this when the child is not
        // found.
        val closeButton = requireView().findViewById<SearchView>(R.id.svSearch).findViewById<ImageView>(R.id.search_close_btn)
        closeButton?.let {
            closeButton.setOnClickListener {
                requireView().findViewById<SearchView>(R.id.svSearch).setQuery("", false)
                requireView().findViewById<SearchView>(R.id.svSearch).clearFocus()
            }

        }

        requireView().findViewById<Button>(R.id.bRetry)
            .setOnClickListener {
                // Retry reloads directly when access is already granted; otherwise it asks for the
                // permission first.
                if (requireContext().hasPermission(android.Manifest.permission.READ_CONTACTS)) {
                    showListOfContacts()
                } else {
                    getPermissionToShowContacts()
                }
            }
    }

    override fun onResume() {
        super.onResume()

        userProfile = (context as LandingActivity).userProfile

        requireView().findViewById<SearchView>(R.id.svSearch).clearFocus()
        // Without the permission the error view shows the permission message instead of loading.
        if (requireContext().hasPermission(android.Manifest.permission.READ_CONTACTS)) {
            showListOfContacts()
        } else {
            requireView().findViewById<TextView>(R.id.tvError).text = getString(R.string.error_contacts_permission)
            showError(true)
        }

        // The listener is installed again on each resume and replaces the previous one; for
        // example, typing before any contacts have loaded runs a full load, which filters by the
        // new query itself.
        requireView().findViewById<SearchView>(R.id.svSearch).setOnQueryTextListener(DelayedQueryTextListener(requireView().findViewById(R.id.svSearch)) { query ->
            this.query = query

            if (allContacts.isEmpty()) {
                showListOfContacts()
            } else {
                launch {
                    setFilteredContacts()
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is stored when no query exists, so a later restore yields null again.
        query?.let { outState.putString(KEY_QUERY, it) }
        super.onSaveInstanceState(outState)
    }

    fun openChat(user: User) = launch {
        // The channel is built for the single chosen user before ChatActivity is started with it.
        val channel = GroupChannelUtils.getChannel(listOf(user))
        ChatActivity.startInstance(
            requireContext(),
            channel
        )
    }

    /**
     * Requests the contacts permission and shows the contacts once it is granted.
     */
    private fun getPermissionToShowContacts() {
        // firstOrError takes only the first result; a denial leaves the error view as it is, and a
        // failure is reported in the activity's coordinator layout.
        RxPermissions(this)
            .request(android.Manifest.permission.READ_CONTACTS)
            .firstOrError()
            .subscribeBy(
                onError = {
                    parentActivity?.showError(it, parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator))

                },
                onSuccess = { isGranted ->
                    if (isGranted)
                        showListOfContacts()
                }
            )
    }

    internal fun showListOfContacts() = launch {
        try {
            // The spinner appears only while nothing has loaded yet, so a reload keeps the current
            // list visible.
            requireView().findViewById<ProgressBar>(R.id.pbLoading).toggleVisibility(allContacts.isEmpty())
            allContacts = contactsRepository.retrievePhoneContacts(requireContext())
            setFilteredContacts()

            showError(false)
        } catch (e: CancellationException) {
            Timber.e(e)
        } catch (e: NoValidContactsException) {
            requireView().findViewById<TextView>(R.id.tvError).text = getString(R.string.error_contacts_none)
            showError(true)
        } catch (e: Exception) {
            // Other failures are reported to Bugsnag, and the exception message, if present, is
            // used as the error text.
            Bugsnag.notify(e)
            requireView().findViewById<TextView>(R.id.tvError).text = e.message
                    ?: getString(R.string.error_contacts)
            showError(true)
        } finally {
            // The view is left untouched when the job is cancelled, because requireView throws
            // once the fragment's view has been destroyed.
            if (!job.isCancelled) requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()
        }
    }

    fun favorite(user: User) = launch {
        try {
            // The server call runs before the local profile is changed, so a timeout leaves the
            // stored favorites unchanged; only TimeoutCancellationException is caught here.
            accountRepository.favorite(userProfile.token, user.userId)
            userProfile.addFavorite(user.userId)
        } catch (e: TimeoutCancellationException) {
            (context as LandingActivity).showError(e)
            // Rebinds the rows, so the checkbox shows the stored state again.
            contactAdapter.notifyDataSetChanged()
        }
    }

    fun unfavorite(user: User) = launch {
        try {
            // Same order as in favorite: the server call first, then the local profile.
            accountRepository.unfavorite(userProfile.token, user.userId)
            userProfile.removeFavorite(user.userId)
        } catch (e: TimeoutCancellationException) {
            (context as LandingActivity).showError(e)
            // Rebinds the rows, so the checkbox shows the stored state again.
            contactAdapter.notifyDataSetChanged()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    internal suspend fun setFilteredContacts() {
        // Filtering always starts from the full allContacts, so each new query is applied to the
        // whole list and not to the previous result.
        val found = contactsRepository.filterContacts(allContacts, query)
        contactAdapter.setData(found)
    }

    private fun showError(showError: Boolean) {
        // The transition animates the visibility changes that follow: the list is hidden while the
        // error text and retry button are shown, or the other way round.
        TransitionManager.beginDelayedTransition(requireView() as ViewGroup)
        requireView().findViewById<RecyclerView>(R.id.rvContacts).toggleVisibility(!showError)
        requireView().findViewById<TextView>(R.id.tvError).toggleVisibility(showError)
        requireView().findViewById<Button>(R.id.bRetry).toggleVisibility(showError)
    }
}
