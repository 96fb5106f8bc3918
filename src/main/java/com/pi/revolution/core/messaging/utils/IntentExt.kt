/*
 * Carries SendBird users through an Intent extra as a list of ParcelableByteArray wrappers, each
 * holding one user's serialized bytes.
 */
package com.pi.revolution.core.messaging.utils

import android.content.Intent
import com.pi.revolution.core.common.ParcelableByteArray
import com.sendbird.android.User

/**
 * Returns null when the extra is absent.
 */
fun Intent.getUsersExtra(name: String): List<User>? =
    getParcelableArrayListExtra<ParcelableByteArray>(name)?.map {
        User.buildFromSerializedData(it.byteArray)
    }

fun Intent.putUsersExtra(name: String, users: List<User>): Intent =
    putParcelableArrayListExtra(name, ArrayList(users.map { ParcelableByteArray(it.serialize()) }))
