/*
 * Converts phone numbers into SendBird user ids and looks those users up with one application user
 * list query.
 */
package com.pi.revolution.core.messaging.utils

import android.telephony.PhoneNumberUtils
import com.sendbird.android.SendBird
import com.sendbird.android.User
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object UserUtils {
    fun getId(phoneNumber: String): String {
        val countryCode = Locale.getDefault().country
        // Formats the number to E.164 using the country of the device's default locale. If that
        // fails, it falls back to "+" followed by only the digits, so "(555) 123" becomes
        // "+555123".
        return PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode)
            ?: "+${phoneNumber.filter { it.isDigit() }}"
    }

    suspend fun getUsers(phoneNumbers: List<String>): List<User>? = suspendCancellableCoroutine { continuation ->
        SendBird.createApplicationUserListQuery().apply {
            userIdsFilter = phoneNumbers.map { getId(it) }
            next { list, e ->
                if (e != null) continuation.resumeWithException(e)
                else continuation.resume(list)
            }
        }
    }
}
