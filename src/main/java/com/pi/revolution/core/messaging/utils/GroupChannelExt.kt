/*
 * GroupChannel extensions that test for two-member channels and re-send existing messages by
 * building new send requests from their contents. Send errors are only logged, never returned.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.FileMessageParams
import com.sendbird.android.GroupChannel
import com.sendbird.android.UserMessage
import timber.log.Timber

/**
 * True only when the channel has exactly two members.
 */
val GroupChannel.isOneOnOne: Boolean get() = memberCount == 2

fun GroupChannel.sendMessageAsync(message: BaseMessage) {
    // Message types other than user and file messages are silently ignored.
    when (message) {
        is UserMessage -> sendUserMessageAsync(message)
        is FileMessage -> sendFileMessageAsync(message)
    }
}

@Suppress("MemberVisibilityCanBePrivate")
fun GroupChannel.sendUserMessageAsync(message: UserMessage) {
    // Only the text is copied, and the sent message passed to the callback is discarded.
    this.sendUserMessage(message.message) { _, e ->
        if (e != null) Timber.e(e)
    }
}

@Suppress("MemberVisibilityCanBePrivate")
fun GroupChannel.sendFileMessageAsync(message: FileMessage) {
    // Refers to the existing file by URL instead of uploading it, and copies its name, MIME type
    // and size.
    this.sendFileMessage(FileMessageParams().apply {
        setFileName(message.name)
        setMimeType(message.type)
        setFileUrl(message.url)
        setFileSize(message.size)
    }) { _, e -> if (e != null) Timber.e(e) }
}
