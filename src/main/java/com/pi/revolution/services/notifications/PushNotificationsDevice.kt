package com.pi.revolution.services.notifications

import com.google.firebase.iid.FirebaseInstanceId
import com.pi.coroutines.ServiceManager
import com.pi.revolution.core.persistance.UserProfile
import com.sendbird.android.SendBird
import timber.log.Timber

/**
 * Registers the device's FCM token with SendBird for the current user. The registered token is
 * kept in UserProfile.deviceToken, so an unchanged one is not sent again. Where Firebase can give
 * no token (no Firebase app, no Play services) the failure is only logged.
 */
fun updatePushNotificationsDevice() {
    val userProfile = ServiceManager.get(UserProfile::class.java)
    try {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener { result ->
                val token = result.token
                if (token == userProfile.deviceToken) return@addOnSuccessListener
                SendBird.registerPushTokenForCurrentUser(token, SendBird.RegisterPushTokenWithStatusHandler { status, e ->
                    if (e != null) {
                        Timber.e(e)
                    } else if (status != SendBird.PushTokenRegistrationStatus.PENDING) {
                        // A pending token is not registered yet, so it is sent again next time.
                        userProfile.deviceToken = token
                    }
                })
            }
            .addOnFailureListener { Timber.e(it) }
    } catch (e: IllegalStateException) {
        // FirebaseApp is not initialized in this process
        Timber.e(e)
    }
}
