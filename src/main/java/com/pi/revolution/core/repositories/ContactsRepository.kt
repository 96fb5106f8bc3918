/*
 * Reads phone contacts as Sendbird users through a Context, and filters such a list by an optional
 * query.
 */
package com.pi.revolution.core.repositories

import android.content.Context
import com.sendbird.android.User

interface ContactsRepository {

    suspend fun retrievePhoneContacts(context: Context): List<User>

    suspend fun filterContacts(contacts: List<User>, query: String?): List<User>

}
