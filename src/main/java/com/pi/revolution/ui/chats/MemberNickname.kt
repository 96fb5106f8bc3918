/*
 * Maps a Sendbird Member to its nickname as a reusable function value.
 */
package com.pi.revolution.ui.chats

import com.sendbird.android.Member

val memberNickname: (Member) -> String = { it.nickname }
