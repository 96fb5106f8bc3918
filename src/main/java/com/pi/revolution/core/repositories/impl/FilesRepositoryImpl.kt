/*
 * Uploads and deletes files through `FilesApi` using the stored user token. Each call first checks
 * that the profile has a token and throws `SecurityException` if not. It then runs the request on
 * `Dispatchers.IO` and awaits its deferred result.
 */
package com.pi.revolution.core.repositories.impl

import com.pi.revolution.core.network.FilesApi
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.repositories.FilesRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class FilesRepositoryImpl(
    private val api: FilesApi,
    private val userProfile: UserProfile,
) : FilesRepository {

    override suspend fun deleteFile(fileName: String) {
        withContext(Dispatchers.IO) {
            assertAuthentication()

            api.deleteAsync(userProfile.token, fileName).await()
        }
    }

    override suspend fun uploadFile(fileName: String, file: File, mimeType: String): String {
        return withContext(Dispatchers.IO) {
            assertAuthentication()

            // The request body's media type is parsed from `mimeType`, and it is wrapped as a
            // multipart form part named "attachment" that carries the given file name.
            val reqFile: RequestBody = RequestBody.create(MediaType.parse(mimeType), file)
            val body: MultipartBody.Part = MultipartBody.Part.createFormData("attachment", fileName, reqFile)

            // Only the URL from the response's `data` is returned to the caller.
            return@withContext api.uploadAsync(userProfile.token, body).await()
                .data.url
        }
    }

    private fun assertAuthentication() {
        // Runs before any API call, so no request is sent without a token.
        if (userProfile.hasToken.not()) {
            throw SecurityException("User not authenticated")
        }
    }
}
