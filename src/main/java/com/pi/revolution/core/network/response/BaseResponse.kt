/*
 * Common reply shape holding only an optional message, which other responses extend.
 */
package com.pi.revolution.core.network.response

open class BaseResponse(val message: String?)
