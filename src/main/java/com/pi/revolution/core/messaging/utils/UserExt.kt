/*
 * Checks whether a SendBird user is the currently connected user.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.SendBird
import com.sendbird.android.User

fun User.isCurrentUser() = userId == SendBird.getCurrentUser().userId
