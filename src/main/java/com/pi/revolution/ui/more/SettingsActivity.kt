/*
 * Lists settings rows for profile editing, blocked contacts and account deletion. Only the profile
 * screen is started for a result. When it returns RESULT_OK, this activity finishes with RESULT_OK
 * and a "profile updated" message in EXTRA_MESSAGE. MoreFragment starts this activity for a
 * result, so that message reaches LandingActivity.
 */
package com.pi.revolution.ui.more

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.pi.revolution.R
import com.pi.revolution.ui.GradientStatusBarActivity
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.ui.profile.ProfileActivity

class SettingsActivity : GradientStatusBarActivity() {

    companion object {
        /**
         * The only request code this activity starts for a result, and the one onActivityResult
         * matches.
         */
        const val REQUEST_PROFILE_EDITED = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showSlideAnimation = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tvProfile).setOnClickListener {
            startActivityForResult(Intent(this, ProfileActivity::class.java), REQUEST_PROFILE_EDITED)
        }
        findViewById<TextView>(R.id.tvBlocked).setOnClickListener {
            Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT).show()
        }
        findViewById<TextView>(R.id.tvDeleteFromAll).setOnClickListener {
            // Started without a result, so returning from deletion leaves settings open.
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any other result code, such as RESULT_CANCELED, keeps this screen open with no
            // result set.
            REQUEST_PROFILE_EDITED -> if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, Intent().putExtra(LandingActivity.EXTRA_MESSAGE, getString(R.string.profile_updated)))
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
