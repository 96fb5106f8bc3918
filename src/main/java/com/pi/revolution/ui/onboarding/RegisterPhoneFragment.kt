/*
 * Takes a phone number through a country picker, creates an account for it and moves the
 * registration activity on to phone confirmation. onViewCreated links the picker to the
 * country-code label, the number field and the Get Code button, which is enabled only while the
 * picker reports a valid number. A click passes the full number with plus, which is sent to the
 * repository, and the formatted number, which is kept for display, to createAccount. That
 * coroutine writes the result into the shared UserProfile and switches the loading state, which
 * showLoading applies to every input.
 */
package com.pi.revolution.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.pi.coroutines.ServiceManager
import com.pi.general.KeyboardUtils
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.exceptions.UserAlreadyExistsException
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.ui.AbstractBaseFragment
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.CancellationException

class RegisterPhoneFragment : AbstractBaseFragment<RegistrationActivity>() {
    lateinit var userProfile: UserProfile
    lateinit var accountRepository: AccountRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looked up here so both are set before onViewCreated wires the click that uses them.
        userProfile = ServiceManager[UserProfile::class.java]
        accountRepository = ServiceManager[AccountRepository::class.java]
        displayHomeAsUpEnabled = false
    }

    override val fragmentTitle: String
        get() = getString(R.string.register_enter_phone)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the label for the initial country; the listener below only fires on later changes.
        requireView().findViewById<TextView>(R.id.tvCountryCode).text = requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCodeWithPlus
        requireView().findViewById<CountryCodePicker>(R.id.countryPicker).setOnCountryChangeListener {
            requireView().findViewById<TextView>(R.id.tvCountryCode).text = requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCodeWithPlus
        }
        // The picker reads the number from this field, so fullNumberWithPlus, formattedFullNumber
        // and the validity listener depend on this call.
        requireView().findViewById<CountryCodePicker>(R.id.countryPicker).registerCarrierNumberEditText(requireView().findViewById(R.id.etPhoneNumber))

        requireView().findViewById<CountryCodePicker>(R.id.countryPicker).setPhoneNumberValidityChangeListener {
            isValidNumber -> requireView().findViewById<AppCompatButton>(R.id.bGetCode).isEnabled = isValidNumber
        }

        requireView().findViewById<AppCompatButton>(R.id.bGetCode).setOnClickListener {
            val serverPhoneNumber = requireView().findViewById<CountryCodePicker>(R.id.countryPicker).fullNumberWithPlus
            val displayPhoneNumber = requireView().findViewById<CountryCodePicker>(R.id.countryPicker).formattedFullNumber
            createAccount(serverPhoneNumber, displayPhoneNumber)
        }
        requireView().findViewById<MaterialButton>(R.id.bContactSupport).setOnClickListener {
            parentActivity?.contactSupport()
        }
    }

    /**
     * Launched as a coroutine; the profile fields are written only after create returns, so a
     * failed call leaves them as they were.
     */
    private fun createAccount(serverFormattedNumber: String, displayFormattedNumber: String) = launch {
        try {
            parentActivity?.let { KeyboardUtils.hideKeyboard(it) }
            showLoading(true)
            val accountResult = accountRepository.create(serverFormattedNumber)
            userProfile.phoneNumber = displayFormattedNumber
            userProfile.token = accountResult.token
            userProfile.id = accountResult.id
            userProfile.unlocked = accountResult.unlocked
            parentActivity?.transitionToPhoneConfirmation()

        } catch (e: CancellationException) {
            // A cancelled coroutine is only logged rather than shown as an error, and finally
            // still resets loading.
            Timber.e(e)
        } catch (e: UserAlreadyExistsException) {
            // With a stored token the existing account goes on to confirmation
            if (userProfile.hasToken) {
                // Only the display number changes; the stored token, id and unlocked values are
                // kept.
                userProfile.phoneNumber = displayFormattedNumber
                parentActivity?.transitionToPhoneConfirmation()
            } else {
                // With no stored token, the duplicate is reported like any other failure.
                parentActivity?.showError(e, parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator))
            }
        } catch (e: Throwable) {
            // Comes after the two specific catches, so only the remaining errors reach this
            // branch.
            parentActivity?.showError(e, parentActivity?.findViewById<CoordinatorLayout>(R.id.coordinator))
        } finally {
            // Runs after success, failure and cancellation alike, so the inputs are re-enabled
            // whenever the view still exists.
            showLoading(false)
        }
    }

    private fun showLoading(isLoading: Boolean) {
        // The user may have left the screen while the account was being created.
        if (view == null) return
        // Disabling every input and the Get Code button while loading keeps a second create from
        // starting during the request.
        requireView().findViewById<FrameLayout>(R.id.vLoading)?.toggleVisibility(isLoading)
        requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber)?.isEnabled = !isLoading
        requireView().findViewById<AppCompatButton>(R.id.bGetCode)?.isEnabled = !isLoading
        requireView().findViewById<CountryCodePicker>(R.id.countryPicker)?.isEnabled = !isLoading
        requireView().findViewById<MaterialButton>(R.id.bContactSupport)?.isEnabled = !isLoading
    }
}
