/*
 * Hosts the registration flow in a single container view, flContainer. On first creation it places
 * the phone-entry fragment there. Its public methods swap in the confirmation fragment with
 * shared-element transitions, or open a support mail.
 */
package com.pi.revolution.ui.onboarding

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity
import com.pi.revolution.utils.emailTo

/**
 * Container activity for registration.
 */
class RegistrationActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Adding the first fragment only on a fresh start matters because, after recreation, the
        // fragment manager restores the existing fragment; adding it again would stack a
        // duplicate.
        if (savedInstanceState == null) {
            showFragment(RegisterPhoneFragment(), R.id.flContainer, false)
        }
    }

    /**
     * Transitions to the phone number confirmation fragment.
     */
    fun transitionToPhoneConfirmation() {
        val dest = ConfirmPhoneFragment()
        // All four views must be on screen when this runs. Each is paired with its own
        // transitionName, so the confirmation fragment's views need matching names. The back-stack
        // entry lets Back return to phone entry.
        supportFragmentManager.beginTransaction()
                .addSharedElement(findViewById(R.id.tvSelectYourCountry), findViewById<TextView>(R.id.tvSelectYourCountry).transitionName)
                .addSharedElement(findViewById(R.id.tilPhoneNumber), findViewById<TextInputLayout>(R.id.tilPhoneNumber).transitionName)
                .addSharedElement(findViewById(R.id.bGetCode), findViewById<AppCompatButton>(R.id.bGetCode).transitionName)
                .addSharedElement(findViewById(R.id.bContactSupport), findViewById<MaterialButton>(R.id.bContactSupport).transitionName)
                .addToBackStack(dest::class.java.name)
                .replace(R.id.flContainer, dest)
                .commit()
    }

    /**
     * Starts the composer for support mail.
     */
    fun contactSupport() = emailTo(this, "help@app.example")
}
