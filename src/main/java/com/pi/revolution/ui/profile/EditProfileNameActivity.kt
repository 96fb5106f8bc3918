/*
 * Lets the user edit a first and last name and returns both to the caller as an activity result.
 * Either field can be prefilled through EXTRA_DEFAULT_FIRST_NAME or EXTRA_DEFAULT_LAST_NAME, and
 * each is applied only when its extra is present. OK returns RESULT_OK with both values. Cancel
 * finishes with no result set, which the caller receives as RESULT_CANCELED.
 */
package com.pi.revolution.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pi.general.getString
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity
import kotlinx.android.synthetic.main.activity_edit_profile_name.*

class EditProfileNameActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is in place for anything the base class does
        // during its setup.
        showSlideAnimation = true

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile_name)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without the extra the field keeps whatever the layout gives it; the two names are
        // prefilled independently.
        if(intent.hasExtra(EXTRA_DEFAULT_FIRST_NAME))
            etFirstName.setText(intent.getStringExtra(EXTRA_DEFAULT_FIRST_NAME))

        if(intent.hasExtra(EXTRA_DEFAULT_LAST_NAME))
            etLastName.setText(intent.getStringExtra(EXTRA_DEFAULT_LAST_NAME))

        bOk.setOnClickListener {

            val data = Intent()
            // The result keys are ProfileActivity's EXTRA_ constants. Both values are trimmed, and
            // either may be "".
            data.putExtra(ProfileActivity.EXTRA_LAST_NAME, etLastName.getString().trim())
            data.putExtra(ProfileActivity.EXTRA_FIRST_NAME, etFirstName.getString().trim())
            setResult(Activity.RESULT_OK, data)

            finish()

        }

        bCancel.setOnClickListener { finish() }

    }

    companion object {

        const val EXTRA_DEFAULT_FIRST_NAME = "EXTRA_DEFAULT_FIRST_NAME"
        const val EXTRA_DEFAULT_LAST_NAME = "EXTRA_DEFAULT_LAST_NAME"

    }

}
