/*
 * Lets the user edit one email address and hands it back to the caller as an activity result. The
 * caller may prefill the field through EXTRA_DEFAULT_EMAIL. OK returns RESULT_OK with the trimmed
 * text. Cancel or back finishes without setting a result, which the caller receives as
 * RESULT_CANCELED.
 */
package com.pi.revolution.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pi.general.getString
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity
import kotlinx.android.synthetic.main.activity_edit_profile_email.*

class EditProfileEmailActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate runs, so the flag is already set for anything the base
        // class does there.
        showSlideAnimation = true

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile_email)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if(intent.hasExtra(EXTRA_DEFAULT_EMAIL))
            etEmail.setText(intent.getStringExtra(EXTRA_DEFAULT_EMAIL))

        bOk.setOnClickListener {
            // Callers must read ProfileActivity.EXTRA_EMAIL. The value is trimmed, so blank input
            // comes back as "" and never null.
            setResult(Activity.RESULT_OK, Intent().putExtra(ProfileActivity.EXTRA_EMAIL, etEmail.getString().trim()))
            finish()
        }

        bCancel.setOnClickListener { finish() }

    }

    companion object {

        const val EXTRA_DEFAULT_EMAIL = "EXTRA_DEFAULT_EMAIL"

    }
}
