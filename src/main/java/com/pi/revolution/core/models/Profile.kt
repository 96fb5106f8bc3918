package com.pi.revolution.core.models

import com.google.gson.annotations.SerializedName

/**
 * The account the server returns under data.account. Every field has a default, so Gson uses
 * the no-argument constructor and an absent field keeps its default. unlocked arrives as 0/1
 * (BooleanAsIntAdapter); favorites holds the user ids of the account's favorites.
 */
data class Profile(
    @SerializedName(value = "token", alternate = ["user_token"])
    val token: String = "",
    val id: Long = 0,
    val unlocked: Boolean = false,
    val email: String? = null,
    @SerializedName(value = "first_name", alternate = ["firstName"])
    val firstName: String? = null,
    @SerializedName(value = "last_name", alternate = ["lastName"])
    val lastName: String? = null,
    val image: String? = null,
    @SerializedName(value = "messaging_id", alternate = ["messagingId"])
    val messagingId: String? = null,
    @SerializedName(value = "messaging_token", alternate = ["messagingToken"])
    val messagingToken: String? = null,
    val favorites: List<String> = emptyList()
)
