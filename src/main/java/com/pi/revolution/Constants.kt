/*
 * Holds compile-time constants shared across the app, such as support contact details.
 */
package com.pi.revolution

object Constants {
    const val SUPPORT_EMAIL_ADDRESS = "support@app.example"
}
