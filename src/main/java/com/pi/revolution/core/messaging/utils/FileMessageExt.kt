/*
 * Maps a file message's MIME type prefix to a category, falling back to FILE.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.FileMessage

val FileMessage.fileType: FileMessageType
    get() = when {
        // For example, "image/png" gives IMAGE and "application/pdf" gives FILE.
        this.type.startsWith("audio/") -> FileMessageType.AUDIO
        this.type.startsWith("image/") -> FileMessageType.IMAGE
        this.type.startsWith("video/") -> FileMessageType.VIDEO
        else -> FileMessageType.FILE
    }
