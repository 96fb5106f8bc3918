/*
 * Opens a chooser of email apps with the recipients, subject and body already filled in.
 */
package com.pi.revolution.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.pi.revolution.R

/**
 * Single-address wrapper.
 */
fun emailTo(
    context: Context,
    address: String,
    subject: String = "",
    text: String = "") {
    // Wraps the single address in an array and hands it to the array overload.
    emailTo(
        context,
        arrayOf(address),
        subject,
        text
    )
}

fun emailTo(
    context: Context,
    address: Array<String>,
    subject: String = "",
    text: String = "") {
    // ACTION_SENDTO with a bare mailto: Uri limits the targets to email apps; the chooser title
    // comes from R.string.send_email.
    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        // An empty array leaves EXTRA_EMAIL unset, so no recipient is filled in.
        if(address.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, address)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(
            Intent.createChooser(
                this,
                context.getString(R.string.send_email)
            )
        )
    }
}
