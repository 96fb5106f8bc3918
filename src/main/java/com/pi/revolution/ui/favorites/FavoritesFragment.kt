/*
 * Shows the user's favorite contacts: phone contacts from ContactsRepository are kept only when
 * their userId is in the LandingActivity profile's favorites, stored in allContacts, and then
 * narrowed by the search query into FavoritesAdapter. Loading runs on resume when contacts
 * permission is held, on retry, after a permission grant and after an unfavorite. Any failure
 * hides the list and shows an error text with a retry button. The adapter is created in
 * onViewCreated, so setFilteredFavorites must not run before the view exists.
 */
package com.pi.revolution.ui.favorites

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.TransitionManager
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
import kotlinx.android.synthetic.main.fragment_favorites.*
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import timber.log.Timber

class FavoritesFragment : AbstractBaseFragment<LandingActivity>() {

    companion object {
        private const val KEY_QUERY = "key.query"

    }

    lateinit var accountRepository: AccountRepository
    private lateinit var contactsRepository: ContactsRepository
    private lateinit var favoritesAdapter: FavoritesAdapter
    /**
     * Null means no filter; restored in onCreate and updated by the search listener.
     */
    private var query: String? = null
    /**
     * Last successful favorites load; while it is empty, a query change triggers a full reload
     * instead of local filtering.
     */
    var allContacts: List<User> = emptyList()
    /**
     * Assigned in onResume; unfavorite reads it, so it must not run before the first resume.
     */
    lateinit var userProfile: UserProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayHomeAsUpEnabled = false
        accountRepository = ServiceManager.get(AccountRepository::class.java)
        contactsRepository = ServiceManager.get(ContactsRepository::class.java)
        query = savedInstanceState?.getString(KEY_QUERY)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a non-null query is saved, so onCreate reads back null when there was none.
        query?.let { outState.putString(KEY_QUERY, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A recreated view starts with any contacts already loaded, passed as a new ArrayList
        // rather than allContacts itself.
        favoritesAdapter = FavoritesAdapter(this, ArrayList(allContacts))
        rvFavorites.adapter = favoritesAdapter
        rvFavorites.addItemDecoration(DividerItemDecoration(requireContext()))
        // The close button may not be found, hence the null check; clearing sets an empty query,
        // which matches every nickname.
        val closeSearch = svSearch.findViewById<ImageView>(R.id.search_close_btn)
        if (closeSearch != null) {
            closeSearch.setOnClickListener {
                svSearch.setQuery("", false)
                svSearch.clearFocus()
            }
        }
        // Retry reloads directly if permission is held; otherwise it asks first and loads only on
        // grant.
        bRetry.setOnClickListener {
            if (requireContext().hasPermission(Manifest.permission.READ_CONTACTS)) {
                showListOfContacts()
            } else {
                getPermissionToShowContacts()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        userProfile = (context as LandingActivity).userProfile
        svSearch.clearFocus()
        if (requireContext().hasPermission(Manifest.permission.READ_CONTACTS)) {
            showListOfContacts()
        } else {
            tvError.text = getString(R.string.error_contacts_permission)
            showError(true)
        }

        // A new listener is set on every resume. It reloads when nothing is loaded yet, since the
        // load applies the query at its end, and otherwise filters the cached list.
        svSearch.setOnQueryTextListener(DelayedQueryTextListener(svSearch) {
            query = it
            if (allContacts.isEmpty()) {
                showListOfContacts()
            } else {
                launch { setFilteredFavorites() }
            }
        })
    }

    internal fun showListOfContacts() = launch {
        try {
            // The spinner is shown only on a first load; refreshes keep the current list visible.
            pbLoading.toggleVisibility(allContacts.isEmpty())
            val favoriteContacts = contactsRepository.retrievePhoneContacts(requireContext())
                .filter {
                    (context as LandingActivity).userProfile.favorites.contains(it.userId)
                }
            // An empty result is thrown so the catch below shows the no-favorites message.
            if (favoriteContacts.isEmpty()) throw NoValidContactsException()
            allContacts = favoriteContacts
            setFilteredFavorites()
            showError(false)
        } catch (e: CancellationException) {
            Timber.e(e)
        } catch (e: NoValidContactsException) {
            tvError.text = getString(R.string.error_favorites_none)
            showError(true)
        } catch (e: Exception) {
            Bugsnag.notify(e)
            // The exception's own message is shown, with the generic contacts error when it has
            // none.
            tvError.text = e.message ?: getString(R.string.error_contacts)
            showError(true)
        } finally {
            // Views are left untouched once the job is cancelled.
            if (!job.isCancelled) {
                pbLoading.hide()
            }
        }
    }

    fun openChat(user: User) = launch {
        val groupChannel = GroupChannelUtils.getChannel(listOf(user))
        ChatActivity.startInstance(requireContext(), groupChannel)
    }

    fun unfavorite(user: User) = launch {
        try {

            // The server call comes first; the local profile is changed and the list reloaded only
            // if it returns. A timeout is reported through the activity.
            val token = userProfile.token
            accountRepository.unfavorite(token, user.userId)
            userProfile.removeFavorite(user.userId)

            showListOfContacts()

        } catch (e: TimeoutCancellationException) {
            (context as LandingActivity).showError(e)

        }
    }

    //region Private Functions

    private fun showError(showError: Boolean) {
        // Animates the swap between list and error views.
        TransitionManager.beginDelayedTransition(rvFavorites)
        rvFavorites.toggleVisibility(!showError)
        tvError.toggleVisibility(showError)
        bRetry.toggleVisibility(showError)
    }

    private fun getPermissionToShowContacts() {
        // firstOrError takes the single grant result; a denial does nothing, and a stream error is
        // shown in the activity's coordinator layout.
        RxPermissions(this)
            .request(Manifest.permission.READ_CONTACTS)
            .firstOrError()
            .subscribeBy(onError = {
                parentActivity?.showError(
                    it,
                    parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator)
                )
            },
                onSuccess = {
                    if (it) {
                        showListOfContacts()
                    }
                })
    }

    internal fun setFilteredFavorites() {
        // Matching ignores case, so the query "an" keeps the nicknames "Anna" and "Dan"; a null
        // query shows all contacts.
        favoritesAdapter.setData(query?.let { query ->
            allContacts.filter {
                it.nickname.contains(query, true)
            } } ?: allContacts)

    }
    //endregion

    override val fragmentTitle: String get() = getString(R.string.favorites)

}
