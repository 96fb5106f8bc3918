/*
 * Shows the invite tab, which offers three ways to send the same app-name subject and invite text:
 * email, WhatsApp and SMS. Click listeners are attached once the view exists, and each one builds
 * its own share intent. When no installed app can take an intent, the thrown
 * ActivityNotFoundException is caught and the parent activity shows an error snackbar anchored on
 * its coordinator view.
 */
package com.pi.revolution.ui.invite

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.utils.emailTo

class InviteFragment : AbstractBaseFragment<LandingActivity>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the base fragment's up-navigation flag, because this screen is reached from the
        // bottom navigation rather than pushed on top of another screen.
        displayHomeAsUpEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_invite,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvEmail).setOnClickListener { inviteEmail() }
        requireView().findViewById<TextView>(R.id.tvContacts).setOnClickListener { inviteContacts() }
        requireView().findViewById<TextView>(R.id.tvWhatsapp).setOnClickListener { inviteWhatsapp() }
    }

    private fun inviteEmail() {
        try {
            // An empty recipient array leaves the choice of addressee to the user in the mail app.
            emailTo(requireContext(), arrayOf(), getString(R.string.app_name), getString(R.string.invite_message))
        } catch (e: ActivityNotFoundException) {
            // parentActivity can be null once the fragment is detached, and then no error is
            // shown.
            parentActivity?.let {
                it.showError(getString(R.string.invite_not_found), it.findViewById(R.id.coordinator))
            }
        }
    }

    private fun inviteWhatsapp() {
        try {
            // setPackage limits the intent to WhatsApp, so without that app startActivity throws
            // and the catch below runs.
            val sendIntent = Intent(Intent.ACTION_SEND).setPackage("com.whatsapp")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message))
                .setType("text/plain")
            startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            parentActivity?.let {
                it.showError(getString(R.string.invite_not_found), it.findViewById(R.id.coordinator))
            }
        }
    }

    private fun inviteContacts() {
        try {
            // "smsto:" with no number opens a messaging app with the recipient left blank.
            val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message))
                // Messaging apps prefill the text from this extra.
                .putExtra("sms_body", getString(R.string.invite_message))
            startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            parentActivity?.let {
                it.showError(getString(R.string.invite_not_found), it.findViewById(R.id.coordinator))
            }
        }
    }

    /**
     * The title comes from the sync string, matching the action_sync navigation item that opens
     * this fragment.
     */
    override val fragmentTitle: String get() = getString(R.string.sync)

}
