/*
 * Shows a splash screen with a partly highlighted subtitle, then routes the user according to the
 * state of userProfile. Each onResume starts a coroutine that waits SPLASH_DELAY and then calls
 * proceed. proceed picks one of four screens: terms and conditions, welcome, landing or
 * registration. Terms and conditions is opened for a result, and accepting the terms calls proceed
 * again at once. The other three screens are started as a new task that clears this one.
 */
package com.pi.revolution.ui.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.ui.onboarding.RegistrationActivity
import com.pi.revolution.ui.onboarding.WelcomeActivity
import com.pi.revolution.ui.termsandconditions.TermsAndConditionsActivity
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        displaySubtitle()
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so coming back from the terms screen also starts a new
        // delayed proceed, alongside any immediate one launched from onActivityResult.
        launch {
            // Keep displaying the splash screen for SPLASH_DELAY milliseconds
            delay(SPLASH_DELAY)

            // Now proceed
            proceed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_TERMS_AND_CONDITIONS -> {
                // Only RESULT_CODE_TERMS_ACCEPTED moves on at once. Any other result leaves just
                // the delayed proceed() from onResume.
                if (resultCode == TermsAndConditionsActivity.RESULT_CODE_TERMS_ACCEPTED) {
                    launch { proceed() }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun displaySubtitle() {

        val subtitle = getString(R.string.app_subtitle)

        val highlightColor = ContextCompat.getColor(this, R.color.colorAccent)

        // The match ignores case, and only the word's length feeds endIndex. For example, in a
        // subtitle such as "Send money to recipients", startIndex is 14 and endIndex is 24.
        val startIndex = subtitle.indexOf("recipients", ignoreCase = true)
        val endIndex = startIndex + "recipients".length

        // Set the color
        val spannable = SpannableString(subtitle)
        // Three spans cover the whole string: white before the word, the accent colour over it,
        // and white after it.
        spannable.setSpan(
            ForegroundColorSpan(
                Color.WHITE
            ), 0, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(
                highlightColor
            ), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(
                Color.WHITE
            ), endIndex, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        tvSubtitle.text = spannable
    }

    private fun navigateToLanding() {
        startActivity(
            Intent(this, LandingActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun navigateToRegistration() {
        startActivity(
            Intent(this, RegistrationActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun navigateToTermsAndConditions() {
        // The terms screen is started without clearing the task, so this activity stays alive to
        // receive its result in onActivityResult.
        startActivityForResult(
            Intent(this, TermsAndConditionsActivity::class.java)
                .putExtra(TermsAndConditionsActivity.EXTRA_REQUIRE_ACTION, true),
            REQUEST_CODE_TERMS_AND_CONDITIONS
        )
    }

    private fun navigateToWelcome() {
        startActivity(
            Intent(this, WelcomeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun proceed() {
        when {
            // The branches are checked in order, so a user who has not accepted the terms never
            // reaches the others. A user who has a token and is unlocked but is not verified falls
            // through to registration, as does any user without a token.
            !userProfile.hasAcceptedTermsAndConditions -> navigateToTermsAndConditions()
            userProfile.hasToken && !userProfile.unlocked -> navigateToWelcome()
            userProfile
                    .hasToken && userProfile.hasBeenVerified && userProfile.unlocked -> navigateToLanding()
            else -> navigateToRegistration()
        }
    }

    companion object {
        /**
         * Given in milliseconds, the unit that delay takes.
         */
        const val SPLASH_DELAY = 2000L
        private const val REQUEST_CODE_TERMS_AND_CONDITIONS = 1001
    }
}
