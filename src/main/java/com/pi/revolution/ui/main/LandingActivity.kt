/*
 * Hosts the main bottom-navigation screen and swaps a newly built tab fragment into flContainer
 * for each selection. onCreate inflates the layout, fetches the AccountRepository from
 * ServiceManager and registers the navigation listener. A coroutine then connects the messaging
 * service, and only after that selects the chat tab on a fresh start and refreshes favorites. Push
 * registration is refreshed on every resume. A message returned from the settings screen is shown
 * as a snackbar.
 */
package com.pi.revolution.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.transition.TransitionInflater
import com.pi.coroutines.ServiceManager
import com.pi.revolution.R
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.services.notifications.updatePushNotificationsDevice
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.GradientStatusBarActivity
import com.pi.revolution.ui.chats.ChatsFragment
import com.pi.revolution.ui.contacts.ContactsFragment
import com.pi.revolution.ui.favorites.FavoritesFragment
import com.pi.revolution.ui.invite.InviteFragment
import com.pi.revolution.ui.more.MoreFragment
import kotlinx.android.synthetic.main.activity_landing.*
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

class LandingActivity : GradientStatusBarActivity() {

    companion object {
        /**
         * Result-intent key whose string is shown as a snackbar when the settings request returns
         * OK.
         */
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"

        const val REQUEST_SETTINGS_CHANGED = 1
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var accountRepository: AccountRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        accountRepository = ServiceManager.get(AccountRepository::class.java)

        bottomNav.setOnNavigationItemSelectedListener { item ->
            showNewNavigationFragment(item)
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }

        launch {
            connectMessagingService()
            // On recreation the fragment manager restores the previous fragment, so the default
            // tab is only chosen on a fresh start.
            if (savedInstanceState == null) {
                bottomNav.selectedItemId = R.id.action_chat
            }
            // Runs only after connectMessagingService returns, because the calls are sequential in
            // the same coroutine.
            verifyFavorites()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so the push registration is refreshed each
        // time the screen returns.
        updatePushNotificationsDevice()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SETTINGS_CHANGED -> {
                // A cancelled result or a missing intent shows nothing.
                if (RESULT_OK == resultCode && data != null) {
                    data.getStringExtra(EXTRA_MESSAGE)?.let {
                        showSnackbar(coordinator, it)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showNewNavigationFragment(item: MenuItem) {
        // The listener runs before the view updates selectedItemId, so this still holds the old
        // tab; for example, tapping Chats while on Chats returns without rebuilding it.
        if (item.itemId == bottomNav.selectedItemId) {
            return
        }
        // Any item id outside these five throws, so each menu item must have a case here.
        val newFragment: AbstractBaseFragment<LandingActivity> = when (item.itemId) {
            R.id.action_contacts -> ContactsFragment()
            R.id.action_sync -> InviteFragment()
            R.id.action_more -> MoreFragment()
            R.id.action_chat -> ChatsFragment()
            R.id.action_favorites -> FavoritesFragment()
            else -> throw IllegalArgumentException("Bottom navigation was set up incorrectly")
        }
        // With an app bar, the replace is animated and the toolbar is shared between fragments;
        // without one, showFragment is used instead.
        findViewById<View>(R.id.appbar)?.also {
            newFragment.enterTransition = TransitionInflater.from(this).inflateTransition(R.transition.nav_in)
            newFragment.sharedElementEnterTransition =
                    TransitionInflater.from(this).inflateTransition(android.R.transition.move)
            newFragment.sharedElementReturnTransition =
                    TransitionInflater.from(this).inflateTransition(android.R.transition.move)
            // The new fragment's layout needs a view with this transition name for the
            // shared-element move to apply.
            supportFragmentManager.beginTransaction()
                    .addSharedElement(it, getString(R.string.transition_toolbar))
                    .replace(R.id.flContainer, newFragment)
                    .commit()
        } ?: showFragment(newFragment, R.id.flContainer)
    }

    /**
     * Only a timeout is swallowed, leaving the previous favorites; any other failure propagates to
     * the launching coroutine.
     */
    private suspend fun verifyFavorites() {
        try {
            // Converting the result to a set drops duplicate favorites and replaces the old set
            // wholesale.
            userProfile.favorites =
                accountRepository.myFavorites(userProfile.token).toSet()
        } catch (cause: TimeoutCancellationException) {
            // Request timed out; keep the current favorites.
        }
    }
}
