/*
 * Extension members on Sendbird messages that report whether the current user sent a message,
 * whether all channel members have read it, and per-user visibility and listener lists. The
 * visibility and listener lists are read from the message's meta arrays under the key constants
 * below. Listener entries are JSON strings decoded with one shared Gson instance.
 */
package com.pi.revolution.core.messaging.utils

import com.google.gson.Gson
import com.pi.revolution.core.models.SimpleUser
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage

const val META_KEY_DELETED_FOR = "deleted_for"
const val META_KEY_HEARD_BY = "heard_by"
const val META_KEY_LAST_MESSAGE_FOR = "last_message_for_"

private val gson = Gson()

/**
 * Only user and file messages compare senders; any other message type yields false.
 */
val BaseMessage.isCurrentUserMessage: Boolean
    get() = when (this) {
        is UserMessage -> this.sender.userId == SendBird.getCurrentUser().userId
        is FileMessage -> this.sender.userId == SendBird.getCurrentUser().userId
        else -> false
    }

/**
 * A message counts as read when the channel reports no unread members for it.
 */
fun BaseMessage.isRead(channel: GroupChannel) = channel.getUnreadMembers(this, false).isEmpty()

val BaseMessage.usersDeletedFor: List<String>
    get() {
        // Uses the first meta array with this key, and gives an empty list when the meta arrays or
        // the key are missing.
        return allMetaArrays?.firstOrNull { it.key == META_KEY_DELETED_FOR }?.value ?: emptyList()
    }

val BaseMessage.isVisibleToCurrentUser: Boolean
    get() {
        val currentUserId = SendBird.getCurrentUser().userId
        return isVisibleTo(currentUserId)
    }

/**
 * Visible unless the id is listed: with deleted_for = ["a"], isVisibleTo("b") is true and
 * isVisibleTo("a") is false.
 */
fun BaseMessage.isVisibleTo(userId: String): Boolean = !usersDeletedFor.contains(userId)

val BaseMessage.heardByUsers: List<SimpleUser>
    get() {
        // Each array value is one JSON-encoded SimpleUser.
        return allMetaArrays?.firstOrNull { it.key == META_KEY_HEARD_BY }?.value?.map {
            gson.fromJson(it, SimpleUser::class.java)
        } ?: emptyList()
    }
