/*
 * Converts a SendBird User into a SimpleUser holding just its id and nickname.
 */
package com.pi.revolution.utils

import com.pi.revolution.core.models.SimpleUser
import com.sendbird.android.User

fun User.toSimpleUser() = SimpleUser(userId, nickname)
