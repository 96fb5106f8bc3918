/*
 * Shows the "More" tab inside LandingActivity. Four text rows are wired to actions: a feedback
 * email, terms and conditions, a share invite and settings. Settings and terms are started through
 * parentActivity, so neither opens when it is null. The settings result goes back to the landing
 * activity under REQUEST_SETTINGS_CHANGED.
 */
package com.pi.revolution.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.ui.termsandconditions.TermsAndConditionsActivity
import com.pi.revolution.utils.emailTo

class MoreFragment : AbstractBaseFragment<LandingActivity>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayHomeAsUpEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached in onViewCreated because requireView throws before a view exists.
        requireView().findViewById<TextView>(R.id.tvFeedback).setOnClickListener { emailTo(requireContext(), "feedback@mail.example") }
        requireView().findViewById<TextView>(R.id.tvTerms).setOnClickListener { navigateToTermsAndConditions() }
        requireView().findViewById<TextView>(R.id.tvTellFriend).setOnClickListener { invite() }
        requireView().findViewById<TextView>(R.id.tvSettings).setOnClickListener { navigateToSettings() }
    }

    /**
     * Builds a plain-text ACTION_SEND with the app name as subject and the invite message as body.
     * The intent is wrapped in a chooser titled from tell_friend, so the user picks the target app
     * each time.
     */
    private fun invite() {
        val shareIntent: Intent = Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message))
                .setType("text/plain")
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.tell_friend)))
    }

    private fun navigateToSettings() {
        // Started from the parent activity with REQUEST_SETTINGS_CHANGED, so that activity receives
        // the result, including SettingsActivity's EXTRA_MESSAGE. Nothing starts if no parent
        // activity is attached.
        parentActivity?.startActivityForResult(
            Intent(requireContext(), SettingsActivity::class.java),
            LandingActivity.REQUEST_SETTINGS_CHANGED
        )
    }

    /**
     * Started without a request code, so nothing comes back to this fragment or its activity.
     * EXTRA_REQUIRE_ACTION is passed as false.
     */
    private fun navigateToTermsAndConditions() {
        val tncIntent: Intent = Intent(requireContext(), TermsAndConditionsActivity::class.java)
            .putExtra(TermsAndConditionsActivity.EXTRA_REQUIRE_ACTION, false)
        parentActivity?.startActivity(tncIntent)
    }

    /**
     * Resolved through getString on every read, so it needs the fragment to be attached to a
     * context.
     */
    override val fragmentTitle: String get() = getString(R.string.more)

}
