/*
 * A NetworkException subtype, so callers can catch this case separately.
 */
package com.pi.revolution.core.exceptions

import retrofit2.HttpException

open class UserAlreadyExistsException(exception: HttpException) : NetworkException(exception)
