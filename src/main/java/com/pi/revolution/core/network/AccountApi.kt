/*
 * Declares the account endpoints as a Retrofit interface whose calls return coroutine Deferred
 * results to await. Every endpoint is a POST. Most send the user token and fields as query
 * parameters instead of a body. Calls that change or fetch the account answer with an
 * AccountResponse carrying the Profile. Toggles such as delete, favorite and resend answer with
 * the bare message-only BaseResponse.
 */
package com.pi.revolution.core.network

import com.pi.revolution.core.network.request.InviteRequest
import com.pi.revolution.core.network.response.AccountResponse
import com.pi.revolution.core.network.response.BaseResponse
import com.pi.revolution.core.network.response.FavoritesResponse
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AccountApi {

    /**
     * Only the phone is sent, since no user token exists yet at this point.
     */
    @POST("accounts/create/")
    fun create(@Query("phone") phone: String): Deferred<AccountResponse>

    @POST("accounts/delete/")
    fun delete(@Query("user_token") token: String,
               @Query("phone") phone: String): Deferred<BaseResponse>

    @POST("accounts/update/")
    fun update(@Query("user_token") token: String,
               @Query("first_name") firstName: String,
               @Query("last_name") lastName: String,
               @Query("email") email: String): Deferred<AccountResponse>

    /**
     * This overload shares the path and query fields of the plain update and adds the image as a
     * multipart part, so choosing it is just a matter of passing an image.
     */
    @Multipart
    @POST("accounts/update/")
    fun update(@Query("user_token") token: String,
               @Query("first_name") firstName: String,
               @Query("last_name") lastName: String,
               @Query("email") email: String,
               @Part image: MultipartBody.Part): Deferred<AccountResponse>

    @POST("accounts/verify/")
    fun verify(@Query("user_token") token: String,
               @Query("code") code: String): Deferred<AccountResponse>

    @POST("accounts/favorite/")
    fun favorite(@Query("user_token") token: String,
                 @Query("sender_id") senderId: String): Deferred<BaseResponse>

    @POST("accounts/unfavorite/")
    fun unfavorite(@Query("user_token") token: String,
                   @Query("sender_id") senderId: String): Deferred<BaseResponse>

    /**
     * Unlike the other calls, the token travels inside the Gson-serialized JSON body as
     * user_token, together with the phone list.
     */
    @POST("accounts/invite/")
    fun invite(@Body request: InviteRequest): Deferred<AccountResponse>

    @POST("accounts/resend/")
    fun resendVerification(@Query("user_token") token: String): Deferred<BaseResponse>

    @POST("accounts/favorites/")
    fun myFavorites(@Query("user_token") token: String): Deferred<FavoritesResponse>
}
