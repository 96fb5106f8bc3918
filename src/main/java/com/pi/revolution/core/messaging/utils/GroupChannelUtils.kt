/*
 * Suspending helpers that look up or create group channels for a list of users by bridging
 * Sendbird callbacks to coroutines. Callback errors are rethrown as exceptions. getChannel first
 * searches the current user's channels for an exact member match and creates a channel only when
 * that search finds nothing.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.sendbird.android.User
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object GroupChannelUtils {
    suspend fun createChannelWithUsers(
        name: String?,
        users: List<User>,
        distinct: Boolean = true
    ): GroupChannel {
        return suspendCancellableCoroutine {
            val groupChannelParams = GroupChannelParams()
                .addUserIds(users.map { it.userId })
                .setDistinct(distinct)

            // A null or empty name leaves the channel name unset.
            if (!name.isNullOrEmpty()) groupChannelParams.setName(name)

            GroupChannel.createChannel(groupChannelParams) { channel, e ->
                if (e != null) {
                    it.resumeWithException(e)
                } else {
                    it.resume(channel)
                }
            }
        }
    }

    /**
     * The lookup runs first and the create runs only when it returns null.
     */
    suspend fun getChannel(users: List<User>): GroupChannel =
        getChannelWithUsers(users) ?: createChannelWithUsers(null, users)

    suspend fun getChannelWithUsers(users: List<User>): GroupChannel? = suspendCancellableCoroutine {
        val query = GroupChannel.createMyGroupChannelListQuery()
        // Matches only channels whose members are exactly these ids.
        query.setUserIdsExactFilter(users.map { it.userId })

        query.next { groupChannels, e ->
            if (e != null) {
                it.resumeWithException(e)
            } else {
                // Reads just the first page of results and yields null when it is empty.
                it.resume(groupChannels.firstOrNull())
            }
        }
    }
}
