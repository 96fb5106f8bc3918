/*
 * Checks whether a permission is granted, and hides the soft keyboard from an activity.
 */
package com.pi.revolution.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

fun Context.hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED

fun Activity.hideKeyboard() {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view, a new unattached View is used so the call still has a view to take a
    // window token from.
    val view = currentFocus ?: View(this)
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
