/*
 * Runs the phone-number confirmation step of registration, where the user enters the verification
 * code for the number held in userProfile. onCreate pulls UserProfile and AccountRepository from
 * ServiceManager, and onViewCreated wires the resend, submit and support buttons. While resumed, a
 * validation subscription keeps the submit button's enabled state tied to whether the code field
 * is filled. Submitting verifies the code through the repository, stores the returned profile,
 * connects messaging and then replaces the task with either the profile or the welcome screen.
 */
package com.pi.revolution.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.TransitionInflater
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.pi.coroutines.ServiceManager
import com.pi.general.KeyboardUtils
import com.pi.general.getString
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.messaging.SendBirdManager
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.profile.ProfileActivity
import com.pi.rx.disposeWith
import com.pi.rxvalidation.RxValidation
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.fragment_confirm_phone.*
import kotlinx.coroutines.launch
import timber.log.Timber

class ConfirmPhoneFragment : AbstractBaseFragment<RegistrationActivity>() {

    /**
     * Holds only the code-field validation subscription; it is cleared, not disposed, in onPause
     * so onResume can add a fresh one.
     */
    private val onPauseDisposable = CompositeDisposable()

    lateinit var userProfile: UserProfile
    lateinit var accountRepository: AccountRepository

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both services must be set here, before onViewCreated reads userProfile.phoneNumber, or
        // the lateinit access throws.
        userProfile = ServiceManager.get(UserProfile::class.java)
        accountRepository = ServiceManager.get(AccountRepository::class.java)

        sharedElementEnterTransition = TransitionInflater.from(context)
            .inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_confirm_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The stored phone number is formatted into the helper text so the user sees where the
        // code was sent.
        requireView().findViewById<TextInputLayout>(R.id.tilCode).helperText = getString(R.string.register_enter_code, userProfile.phoneNumber)

        requireView().findViewById<MaterialButton>(R.id.bResendCode).setOnClickListener { resendVerificationCode() }
        requireView().findViewById<AppCompatButton>(R.id.bSubmit).setOnClickListener { submitVerificationCode() }
        requireView().findViewById<MaterialButton>(R.id.bContactSupport).setOnClickListener {
            parentActivity?.contactSupport()
        }
    }

    override fun onResume() {
        super.onResume()

        // onError re-enables submit so a validation failure never leaves the button stuck
        // disabled.
        RxValidation.isFieldFilled(etCode)
            .subscribeBy(
                onError = { bSubmit.isEnabled = true },
                onNext = { bSubmit.isEnabled = it }
            )
            .disposeWith(onPauseDisposable)
    }

    override fun onPause() {
        onPauseDisposable.clear()

        super.onPause()
    }
    //endregion

    //region AbstractBaseFragment
    override val fragmentTitle: String get() = getString(R.string.register_verification_code)
    //endregion

    //region Helper Methods
    private fun showLoading(show: Boolean) {
        // Safe calls matter because the coroutine's finally block may run after the view is gone
        // and the synthetic views are null.
        vLoading?.toggleVisibility(show)
        etCode?.isEnabled = !show
        bSubmit?.isEnabled = !show
        bResendCode?.isEnabled = !show
        bContactSupport?.isEnabled = !show
    }
    //endregion

    //region View Methods
    private fun resendVerificationCode() = launch {
        try {
            parentActivity?.let { KeyboardUtils.hideKeyboard(it) }
            showLoading(true)

            // A null message means nothing is shown; the snackbar also needs the parent activity
            // still attached.
            val message = accountRepository.resendVerification(userProfile.token)

            val localParentActivity = parentActivity
            if (message != null && localParentActivity  != null) {
                localParentActivity.showSnackbar(localParentActivity.findViewById<CoordinatorLayout>(R.id.coordinator), message)
            }
        }
        catch (e: CancellationException) {
            Timber.e(e)
        }
        catch (e: Throwable) {
            // Every other failure goes to the parent's showError, anchored on its coordinator
            // layout.
            parentActivity?.let { it.showError(e, parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator)) }
        }
        finally { showLoading(false) }
    }

    private fun submitVerificationCode() = launch {
        try {
            parentActivity?.let { KeyboardUtils.hideKeyboard(it) }
            showLoading(true)

            // Surrounding whitespace is dropped, so " 1234 " is sent as "1234".
            val code = etCode.getString().trim()
            val profile = accountRepository.verify(userProfile.token, code)

            // These profile updates run only if verify returned without throwing.
            userProfile.hasBeenVerified = true
            userProfile.setProfileInfo(profile)

            // Messaging errors are caught inside connectMessagingService, so navigation still
            // happens when the connection fails.
            connectMessagingService()
            proceed()
        }
        catch (e: CancellationException) {
            Timber.e(e)
        }
        catch (e: Throwable) {
            parentActivity?.let { it.showError(e, parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator)) }
        }
        finally { showLoading(false) }
    }

    suspend fun connectMessagingService() {
        // Returns without connecting if the fragment is detached or there is no application
        // context.
        val localParentActivity = parentActivity ?: return
        val applicationContext = localParentActivity.applicationContext ?: return

        try {
            // The sync manager is initialised with the messaging id before connecting with that id
            // and its token.
            SendBirdManager.initSyncManager(applicationContext, userProfile.messagingId)
            SendBirdManager.connect(userProfile.messagingId, userProfile.messagingToken)
        } catch (throwable: Throwable) {
            Timber.e(throwable)
        }
    }
    private fun proceed() {
        // An unlocked profile goes to ProfileActivity, which is allowed to skip; otherwise the
        // user goes to WelcomeActivity.
        if (userProfile.unlocked) {
            navigateToProfile()
        }
        else {
            navigateToWelcome()
        }
    }
    private fun navigateToWelcome() = parentActivity?.let { localParentActivity ->
        val intent = Intent(localParentActivity, WelcomeActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        localParentActivity.startActivity(intent)
    }
    private fun navigateToProfile() {
        val intent = Intent(parentActivity, ProfileActivity::class.java)
            .putExtra(ProfileActivity.EXTRA_CAN_SKIP, true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        startActivity(intent)
    }
    //endregion
}
