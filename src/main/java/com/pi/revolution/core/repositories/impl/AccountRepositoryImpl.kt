/*
 * Implements the account operations over AccountApi: each method switches to the IO dispatcher,
 * awaits the API call and unwraps data.account, data.favorites or the message. Only create maps an
 * HTTP error; all other failures propagate unchanged. update picks one of two API overloads
 * depending on whether getImage builds an image part.
 */
package com.pi.revolution.core.repositories.impl

import com.pi.revolution.core.enumerations.MimeType
import com.pi.revolution.core.exceptions.UserAlreadyExistsException
import com.pi.revolution.core.models.Profile
import com.pi.revolution.core.network.AccountApi
import com.pi.revolution.core.network.request.InviteRequest
import com.pi.revolution.core.repositories.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException
import java.io.File

class AccountRepositoryImpl(private val api: AccountApi) : AccountRepository {

    override suspend fun create(phoneNumber: String): Profile = withContext(Dispatchers.IO) {
        try {
            api.create(phoneNumber).await().data.account
        } catch (e: HttpException) {
            // Any other status, for example 500, is rethrown unchanged, so callers still see the
            // original HttpException.
            if (e.code() == 403) {
                throw UserAlreadyExistsException(e)
            } else {
                throw e
            }
        }
    }

    override suspend fun verify(token: String, code: String): Profile = withContext(Dispatchers.IO) {
        api.verify(token, code).await().data.account
    }

    override suspend fun resendVerification(token: String): String = withContext(Dispatchers.IO) {
        // A null message becomes an empty string, so callers always get a non-null String; delete,
        // favorite and unfavorite follow the same rule.
        api.resendVerification(token).await().message.orEmpty()
    }

    override suspend fun delete(token: String, phoneNumber: String): String = withContext(Dispatchers.IO) {
        api.delete(token, phoneNumber).await().message.orEmpty()
    }

    override suspend fun update(
        token: String,
        firstName: String,
        lastName: String,
        email: String,
        image: File?,
    ): Profile = withContext(Dispatchers.IO) {
        // imagePart is null both when no file is passed and when the file does not exist on disk;
        // either way the image-less overload is used and the update still goes through.
        val imagePart = getImage("image", image)
        if (imagePart == null) {
            api.update(token, firstName, lastName, email).await().data.account
        } else {
            api.update(token, firstName, lastName, email, imagePart).await().data.account
        }
    }

    override suspend fun favorite(token: String, senderId: String): String = withContext(Dispatchers.IO) {
        api.favorite(token, senderId).await().message.orEmpty()
    }

    override suspend fun unfavorite(token: String, senderId: String): String = withContext(Dispatchers.IO) {
        api.unfavorite(token, senderId).await().message.orEmpty()
    }

    override suspend fun myFavorites(token: String): List<String> = withContext(Dispatchers.IO) {
        api.myFavorites(token).await().data.favorites
    }

    override suspend fun invite(token: String, phoneNumbers: List<String>): Profile = withContext(Dispatchers.IO) {
        // Here the token travels inside the InviteRequest object rather than as a separate
        // argument as in the other calls.
        val request = InviteRequest(token, phoneNumbers)
        api.invite(request).await().data.account
    }

    private fun getImage(partName: String, imageFile: File?): MultipartBody.Part? {
        return imageFile?.let {
            if (it.exists()) {
                // The part is always labelled image/jpeg whatever the file's real format; its form
                // field is partName and its filename is the file's own name.
                val reqFile: RequestBody = RequestBody.create(MediaType.parse(MimeType.IMAGE_JPEG.value), it)
                MultipartBody.Part.createFormData(partName, it.name, reqFile)
            } else {
                null
            }
        }
    }
}
