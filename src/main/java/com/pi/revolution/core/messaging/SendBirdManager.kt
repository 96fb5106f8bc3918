package com.pi.revolution.core.messaging

import android.content.Context
import com.sendbird.android.SendBird
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.CompletionHandler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspending entry points to SendBird and its sync manager; failures are thrown to the caller.
 */
object SendBirdManager {

    /**
     * Sets up the sync manager for the user and returns once it has answered.
     */
    suspend fun initSyncManager(context: Context, userId: String) = suspendCancellableCoroutine<Unit> { continuation ->
        SendBirdSyncManager.setup(context, userId, CompletionHandler { e ->
            if (!continuation.isActive) return@CompletionHandler
            if (e != null) continuation.resumeWithException(e) else continuation.resume(Unit)
        })
    }

    /**
     * Connects to SendBird as the user, then lets the sync manager sync; initSyncManager must
     * have run before.
     */
    suspend fun connect(userId: String, accessToken: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            SendBird.connect(userId, accessToken, SendBird.ConnectHandler { _, e ->
                if (!continuation.isActive) return@ConnectHandler
                if (e != null) continuation.resumeWithException(e) else continuation.resume(Unit)
            })
        }
        SendBirdSyncManager.getInstance().resumeSync()
    }
}
