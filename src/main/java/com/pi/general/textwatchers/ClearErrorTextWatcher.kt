package com.pi.general.textwatchers

import android.widget.TextView
import com.pi.general.adapters.TextWatcherAdapter

/**
 * Clears the error shown on the field as soon as the user changes its text.
 */
class ClearErrorTextWatcher(private val field: TextView?) : TextWatcherAdapter() {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (field != null && field.error != null) {
            field.error = null
        }
    }
}
