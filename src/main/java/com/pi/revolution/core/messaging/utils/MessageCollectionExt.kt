/*
 * Wraps the callback-based MessageCollection fetch in a suspending call that resumes once the
 * completion handler runs.
 */
package com.pi.revolution.core.messaging.utils

import com.pi.revolution.core.messaging.ErrorCodes
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.handler.CompletionHandler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun MessageCollection.fetch(direction: MessageCollection.Direction) = suspendCancellableCoroutine<Unit> {
    fetch(direction, object : CompletionHandler {
        override fun onCompleted(e: SendBirdException?) {
            // A null exception means the fetch succeeded. Any other error is rethrown from the
            // suspended call, unless its code marks a concurrent fetch.
            if (e != null) {
                // A fetch already in progress completes this one normally instead of failing it
                if (e.code != ErrorCodes.SYNC_MANAGER_FETCH_IN_PROGRESS) it.resumeWithException(e)
                else it.resume(Unit)
            } else it.resume(Unit)
        }
    })
}
