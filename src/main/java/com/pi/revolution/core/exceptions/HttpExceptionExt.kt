/*
 * Reads the message field from an HTTP error body parsed as BaseResponse, returning null if there
 * is no body or parsing fails.
 */
package com.pi.revolution.core.exceptions

import com.google.gson.Gson
import com.pi.revolution.core.network.response.BaseResponse
import retrofit2.HttpException
import timber.log.Timber

fun HttpException.getErrorMessage(): String? {
    try {
        return response()?.errorBody()?.let {
            Gson().fromJson(
                it.string(),
                BaseResponse::class.java
            ).message
        }
    } catch (e: Exception) {
        Timber.e(e)
    }
    return null
}
