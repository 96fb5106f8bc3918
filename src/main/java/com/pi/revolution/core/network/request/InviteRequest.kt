/*
 * JSON body for invites: token is serialized as user_token, phones as an array.
 */
package com.pi.revolution.core.network.request

import com.google.gson.annotations.SerializedName

data class InviteRequest(
    @SerializedName("user_token")
    val token: String,
    val phones: List<String>)
