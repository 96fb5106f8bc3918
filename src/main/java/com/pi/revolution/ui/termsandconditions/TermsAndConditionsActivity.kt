/*
 * Displays the bundled terms page in a WebView and, when started with EXTRA_REQUIRE_ACTION set,
 * makes the user answer before leaving. Agreeing stores the acceptance on the UserProfile from
 * ServiceManager, returns RESULT_CODE_TERMS_ACCEPTED and closes the screen. Disagreeing only opens
 * a non-cancelable dialog. While an answer is required, the up arrow is hidden and back presses
 * are ignored.
 */
package com.pi.revolution.ui.termsandconditions

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.pi.coroutines.ServiceManager
import com.pi.general.DialogController
import com.pi.general.SimpleDialogFragment
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.ui.GradientStatusBarActivity

class TermsAndConditionsActivity : GradientStatusBarActivity() {
    private lateinit var preferences: UserProfile
    /**
     * Defaults to false when the extra is absent, so a plain launch is read-only and the
     * agree/disagree bar stays hidden.
     */
    private var requireAction = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)

        preferences = ServiceManager.get(UserProfile::class.java)
        requireAction = intent.getBooleanExtra(EXTRA_REQUIRE_ACTION, false)

        findViewById<Toolbar?>(R.id.toolbar)?.let {
            setSupportActionBar(it)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(!requireAction)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        findViewById<ConstraintLayout>(R.id.vBottomBar).toggleVisibility(requireAction)

        findViewById<AppCompatButton>(R.id.bAgree).setOnClickListener {
            preferences.hasAcceptedTermsAndConditions = true
            setResult(RESULT_CODE_TERMS_ACCEPTED)
            // Calls the superclass directly because the override below swallows back presses while
            // requireAction is true, which would leave the screen open after agreeing.
            super.onBackPressed()
        }

        findViewById<AppCompatButton>(R.id.bDisagree).setOnClickListener {
            SimpleDialogFragment.newInstance(isCancelable = false).apply {
                getDialogBuilder(this@TermsAndConditionsActivity).apply {
                    setMessage(R.string.terms_and_conditions_required_message)
                    setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    create()
                }
                // The dialog's only button dismisses it, so the user stays on this screen until
                // they agree.
                DialogController.getInstance().show(this, supportFragmentManager, TAG_TERMS_REQUIRED_DIALOG)
            }
        }

        findViewById<WebView>(R.id.wvContent).apply {
            loadUrl(CONTENT_URL)
        }
    }

    override fun onBackPressed() {
        // With requireAction set, back does nothing at all, so agreeing is the only exit shown
        // here.
        if(!requireAction) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val CONTENT_URL = "file:///android_asset/TermsAndConditions.html"
        private const val TAG_TERMS_REQUIRED_DIALOG = "tag.terms_required_dialog"
        const val EXTRA_REQUIRE_ACTION = "extra.require_action"
        const val RESULT_CODE_TERMS_ACCEPTED = 1
    }
}
