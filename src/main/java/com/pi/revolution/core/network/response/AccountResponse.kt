/*
 * Account reply: the Profile is nested under data.account, alongside the inherited optional
 * message.
 */
package com.pi.revolution.core.network.response

import com.pi.revolution.core.models.Profile

class AccountResponse(
        val data: Account,
        message: String?
) : BaseResponse(message) {
    class Account(val account: Profile)
}
