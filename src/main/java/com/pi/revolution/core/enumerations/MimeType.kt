/*
 * Pairs MIME types with file extensions; wildcard types carry an empty extension.
 */
package com.pi.revolution.core.enumerations

enum class MimeType(val value: String, val extension: String) {
    AUDIO_AAC("audio/aac", "aac"),
    IMAGE_ANY("image/*", ""),
    IMAGE_JPEG("image/jpeg", "jpg"),
    VIDEO_ANY("video/*", "")
}
