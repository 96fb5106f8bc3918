/*
 * Turns ChannelCollection's callback-based fetch into a suspend function that returns on success
 * and throws the reported SendBirdException on failure.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.handler.CompletionHandler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ChannelCollection.fetch() {
    return suspendCancellableCoroutine {
        // Here this is the collection, and passing a handler selects the callback overload rather
        // than this function.
        this.fetch(object : CompletionHandler {
            override fun onCompleted(e: SendBirdException?) {
                if (e != null) {
                    it.resumeWithException(e)
                } else {
                    it.resume(Unit)
                }
            }
        })
    }
}
