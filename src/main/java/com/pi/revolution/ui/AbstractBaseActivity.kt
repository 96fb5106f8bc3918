/*
 * Base activity that loads the user profile on creation, applies optional slide transitions on
 * entry and finish, and swaps AbstractBaseFragment instances into a container with slide, fade or
 * custom animations. Errors flow through three showError overloads. A throwable is first checked
 * for an HTTP 401, which offers a sign-out dialog. Otherwise it is mapped to a message string, and
 * that string goes to a snackbar when a coordinator is given or to a dialog when not. userProfile
 * is set only in onCreate, so connectMessagingService, logout and the 401 path need onCreate to
 * have run first.
 */
package com.pi.revolution.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.AnimRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.google.android.material.snackbar.Snackbar
import com.pi.coroutines.ScopedActivity
import com.pi.coroutines.ServiceManager
import com.pi.general.DialogController
import com.pi.general.SimpleDialogFragment
import com.pi.revolution.R
import com.pi.revolution.core.exceptions.NetworkException
import com.pi.revolution.core.exceptions.getErrorMessage
import com.pi.revolution.core.messaging.SendBirdManager
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.ui.onboarding.RegistrationActivity
import com.sendbird.android.SendBird
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import androidx.coordinatorlayout.widget.CoordinatorLayout
import retrofit2.HttpException
import timber.log.Timber

abstract class AbstractBaseActivity : ScopedActivity() {
    /**
     * Must be true before super.onCreate runs, because onCreate reads it once to choose the entry
     * transition; onPause reads it again when finishing.
     */
    protected var showSlideAnimation: Boolean = false
    lateinit var userProfile: UserProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched from ServiceManager by class; being lateinit, any read of userProfile before
        // this line throws.
        userProfile = ServiceManager[UserProfile::class.java]
        if (showSlideAnimation) {
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onPause() {
        super.onPause()
        // Applies only when the activity is really finishing, so moving to the background keeps
        // the default transition; the reverse slide mirrors the one in onCreate.
        if (isFinishing && showSlideAnimation) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        }
    }

    // Connects to SendBird unless already connected; failures are only logged and reported.
    suspend fun connectMessagingService() {
        // An OPEN connection returns early, so repeated calls neither re-initialise the sync
        // manager nor reconnect.
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            return
        }
        try {
            // The sync manager is initialised before connecting, and both use the profile's
            // messagingId.
            SendBirdManager.initSyncManager(applicationContext, userProfile.messagingId)
            SendBirdManager.connect(userProfile.messagingId, userProfile.messagingToken)
        } catch (e: Throwable) {
            Timber.e(e)
            Bugsnag.notify(e, Severity.ERROR)
        }
    }

    fun showFragmentSlide(fragment: AbstractBaseFragment<*>, @IdRes contentId: Int, shouldAddToBackstack: Boolean = true) {
        showFragment(fragment, contentId, shouldAddToBackstack, R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
    }

    fun showFragmentFade(fragment: AbstractBaseFragment<*>, @IdRes contentId: Int, shouldAddToBackstack: Boolean = true) {
        showFragment(fragment, contentId, shouldAddToBackstack, android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
    }

    internal fun showFragment(fragment: AbstractBaseFragment<*>,
                     @IdRes contentId: Int,
                     shouldAddToBackstack: Boolean = true,
                     @AnimRes animIn: Int? = null,
                     @AnimRes animOut: Int? = null,
                     @AnimRes popAnimIn: Int? = null,
                     @AnimRes popAnimOut: Int? = null) {
        val transaction = supportFragmentManager.beginTransaction()
        // All four animations set the enter, exit and pop pairs; with only animIn and animOut,
        // popping gets no custom animation; with neither, nothing is set. For example,
        // showFragmentFade passes all four, so going back also fades.
        if (animIn != null && animOut != null && popAnimIn != null && popAnimOut != null) {
            transaction.setCustomAnimations(animIn, animOut, popAnimIn, popAnimOut)
        } else if (animIn != null && animOut != null) {
            transaction.setCustomAnimations(animIn, animOut)
        }
        if (shouldAddToBackstack) {
            // The back-stack entry name and the replace tag are both the fragment's class name, so
            // the fragment can be found by that tag. The Up arrow is enabled because there is now
            // an entry to pop.
            transaction.addToBackStack(fragment.javaClass.name)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        transaction.replace(contentId, fragment, fragment.javaClass.name).commit()
    }

    fun showError(throwable: Throwable, coordinator: CoordinatorLayout? = null, signOutIfUnauthorized: Boolean = true, onConfirm: () -> Unit = {}) {
        // A 401 offers sign-out only when signOutIfUnauthorized is true: OK calls logout and
        // Cancel calls onConfirm. Any other throwable, or a 401 with the flag false, is turned
        // into text by getErrorMessage.
        if (throwable is HttpException && throwable.code() == 401 && signOutIfUnauthorized) {
            val dialogFragment = SimpleDialogFragment.newInstance(isCancelable = true, showButtonBar = true)

            dialogFragment.getDialogBuilder(this)
                    .setMessage(R.string.error_unauthorized)
                    .setPositiveButton(android.R.string.ok) { _, _ -> logout() }
                    .setNegativeButton(android.R.string.cancel) { _,_ -> onConfirm() }

            DialogController.getInstance().show(dialogFragment, supportFragmentManager, "ERROR")
        } else {
            showError(getErrorMessage(throwable), coordinator, onConfirm)
        }
    }

    fun showError(@StringRes messageId: Int, coordinator: CoordinatorLayout? = null, onConfirm: () -> Unit = {}) {
        showError(getString(messageId), coordinator, onConfirm)
    }

    fun showError(message: String, coordinator: CoordinatorLayout? = null, onConfirm: () -> Unit = {} ) {
        // With a coordinator the message becomes a snackbar and onConfirm is never called; without
        // one it becomes a dialog whose OK runs onConfirm.
        if (coordinator != null) {
            showSnackbar(coordinator, message)
        } else {
            val dialogFragment = SimpleDialogFragment.newInstance(isCancelable = true, showButtonBar = true)

            dialogFragment.getDialogBuilder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }

            DialogController.getInstance().show(dialogFragment, supportFragmentManager, "ERROR")
        }
    }

    fun logout() {
        userProfile.clear()
        // NEW_TASK together with CLEAR_TASK empties the current task, so the registration screen
        // is left alone and Back cannot return to signed-in screens.
        startActivity(Intent(this, RegistrationActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    fun showSnackbar(coordinator: CoordinatorLayout,
                     message: String,
                     length: Int = Snackbar.LENGTH_LONG,
                     onClickListener: View.OnClickListener? = null,
                     showDefaultAction: Boolean = false,
                     actionString: String = getString(R.string.dismiss)) {
        val snackbar = Snackbar.make(coordinator, message, length)
        // A custom listener takes precedence over showDefaultAction; with neither, the snackbar
        // has no action button.
        when {
            onClickListener != null -> snackbar.setAction(actionString, onClickListener)
            showDefaultAction -> snackbar.setAction(actionString) { snackbar.dismiss() }
        }
        snackbar.show()
    }

    private fun getErrorMessage(throwable: Throwable): String {
        Timber.e(throwable)
        // Logs every throwable, then maps it. HTTP errors go through getHttpErrorMessage, a
        // NetworkException uses its own message, and connection failures use the connection
        // string. Anything else, or a null message, falls back to the generic server error.
        val errorString: String? = when (throwable) {
            is HttpException -> getHttpErrorMessage(throwable)
            is NetworkException -> throwable.message
            is UnknownHostException, is ConnectException, is SocketTimeoutException -> getString(R.string.error_connection)
            else -> null
        }
        return errorString ?: getString(R.string.error_server_generic)
    }

    private fun getHttpErrorMessage(exception: HttpException): String = when (exception.code()) {
        // Codes 500 and 502 always show the generic text; other codes use
        // exception.getErrorMessage() when it returns non-null.
        500, 502 -> getString(R.string.error_server_generic)
        else -> exception.getErrorMessage() ?: getString(R.string.error_server_generic)
    }
}
