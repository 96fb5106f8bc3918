/*
 * Wraps an HTTP failure, preferring the server's error message over the status text.
 */
package com.pi.revolution.core.exceptions

import retrofit2.HttpException

open class NetworkException(exception: HttpException) : Throwable(
    exception.getErrorMessage() ?: exception.message(),
    exception
)
