/*
 * Lets the user delete their account by entering a phone number and confirming. The delete button
 * is enabled only while the country code picker reports a valid number. A click opens a
 * confirmation dialog, and OK launches a coroutine that sends the user's token and the full number
 * to the account repository, then logs out. While the request runs, a progress bar shows and the
 * inputs are disabled. A failure is reported in the coordinator layout.
 */
package com.pi.revolution.ui.more

import android.os.Bundle
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.pi.coroutines.ServiceManager
import com.pi.general.DialogController
import com.pi.general.KeyboardUtils
import com.pi.general.SimpleDialogFragment
import com.pi.general.hide
import com.pi.general.show
import com.pi.revolution.R
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.ui.GradientStatusBarActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.CancellationException

class DeleteAccountActivity : GradientStatusBarActivity() {
    /**
     * Set in onCreate from ServiceManager; because it is lateinit, reading it before onCreate runs
     * throws.
     */
    lateinit var accountRepository: AccountRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        showSlideAnimation = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        accountRepository = ServiceManager.get(AccountRepository::class.java)

        // Starts disabled, so the button stays off until the validity listener below first reports
        // a valid number.
        findViewById<MaterialButton>(R.id.bDeleteAccount).isEnabled = false
        val carrierNumberEditText: TextInputEditText = findViewById(R.id.etPhoneNumber)
        val ccp: CountryCodePicker = findViewById(R.id.countryPicker)
        // Once registered, the picker combines its selected country code with the typed digits;
        // the validity listener judges that combined number, and deleteAccount reads it.
        ccp.registerCarrierNumberEditText(carrierNumberEditText)
        ccp.setPhoneNumberValidityChangeListener { isValidNumber ->
            findViewById<MaterialButton>(R.id.bDeleteAccount).isEnabled = isValidNumber
        }
        findViewById<MaterialButton>(R.id.bDeleteAccount).setOnClickListener {
            confirmAccountDeletion()
        }
    }

    /**
     * Deletion only runs from the OK button; Cancel has a null listener, so it just closes the
     * dialog.
     */
    private fun confirmAccountDeletion() {
        val confirmDialog: SimpleDialogFragment = SimpleDialogFragment.newInstance()
        confirmDialog.getDialogBuilder(this)
            .setMessage(R.string.delete_confirmation)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                deleteAccount()
            }
            .setNegativeButton(android.R.string.cancel, null)
        DialogController.getInstance().show(confirmDialog, supportFragmentManager, "DELETE")
    }

    /**
     * Returns the launched Job. Each step runs in order inside one try, so any throw skips the
     * remaining steps, including logout.
     */
    private fun deleteAccount(): Job = launch {
        try {
            KeyboardUtils.hideKeyboard(this@DeleteAccountActivity)
            showLoading()
            val token: String = userProfile.token
            val ccp: CountryCodePicker = findViewById(R.id.countryPicker)
            // Read again at confirmation time, with the country code prefixed, e.g. code 1 and
            // digits 5551234567 give "+15551234567".
            val phoneNumber = ccp.fullNumberWithPlus
            accountRepository.delete(token, phoneNumber)
            // Reached only if delete returned without throwing.
            logout()
        } catch (e: CancellationException) {
            Timber.e(e)
        } catch (exception: Exception) {
            showError(exception, findViewById<CoordinatorLayout>(R.id.coordinator), false)
        } finally {
            // hideLoading runs after both success and failure, but not once job is cancelled.
            if (!job.isCancelled) hideLoading()
        }
    }

    private fun showLoading() {
        findViewById<ProgressBar>(R.id.pbLoading).show()
        findViewById<MaterialButton>(R.id.bDeleteAccount).isEnabled = false
        findViewById<TextInputEditText>(R.id.etPhoneNumber).isEnabled = false
    }

    /**
     * Re-enables the button without consulting the picker's current validity.
     */
    private fun hideLoading() {
        findViewById<ProgressBar>(R.id.pbLoading).hide()
        findViewById<MaterialButton>(R.id.bDeleteAccount).isEnabled = true
        findViewById<TextInputEditText>(R.id.etPhoneNumber).isEnabled = true
    }
}
