/*
 * Categories of file message, derived from the MIME type prefix.
 */
package com.pi.revolution.core.messaging.utils

enum class FileMessageType {
    AUDIO, FILE, IMAGE, VIDEO
}
