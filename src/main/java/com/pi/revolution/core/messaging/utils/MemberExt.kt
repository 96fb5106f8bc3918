/*
 * Checks whether a channel member is the user currently connected to SendBird.
 */
package com.pi.revolution.core.messaging.utils

import com.sendbird.android.Member
import com.sendbird.android.SendBird

fun Member.isCurrentUser() = userId == SendBird.getCurrentUser().userId
