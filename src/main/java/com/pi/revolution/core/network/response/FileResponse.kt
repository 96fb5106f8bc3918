/*
 * File reply: the file URL is nested under data.url, and here the message is declared non-null.
 */
package com.pi.revolution.core.network.response

class FileResponse(message: String,
                   val data: FileUrl) : BaseResponse(message) {
    class FileUrl(val url: String)
}
