/*
 * Suspend contract to upload a named file with a MIME type, and delete it by name.
 */
package com.pi.revolution.core.repositories

import java.io.File

interface FilesRepository {
    suspend fun uploadFile(fileName: String, file: File, mimeType: String): String

    suspend fun deleteFile(fileName: String)
}
