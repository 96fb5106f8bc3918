/*
 * Declares the file endpoints, each authorised by a user_token query parameter and answering with
 * a FileResponse whose data holds a URL.
 */
package com.pi.revolution.core.network

import com.pi.revolution.core.network.response.FileResponse
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface FilesApi {
    @Multipart
    @POST("files/upload/")
    fun uploadAsync(@Query("user_token") userToken: String,
                    @Part data: MultipartBody.Part): Deferred<FileResponse>

    /**
     * The file to remove is identified only by its name, sent as a query parameter.
     */
    @POST("files/delete/")
    fun deleteAsync(@Query("user_token") userToken: String,
                    @Query("name") fileName: String): Deferred<FileResponse>
}
