package com.pi.general

import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Shows the view when visible is true, otherwise removes it from the layout (GONE).
 */
fun View.toggleVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.show() = toggleVisibility(true)

fun View.hide() = toggleVisibility(false)

fun EditText.clear() = setText("")

/**
 * The field's text as a String, empty when there is none.
 */
fun TextView.getString(): String = text?.toString().orEmpty()
