/*
 * Turns the device's mobile contact numbers into chat `User` objects and filters such lists by a
 * text query. `retrievePhoneContacts` queries contacts that have a phone number, sorted by display
 * name, then calls `getPhoneNumbersForContact` once per contact ID to collect that contact's
 * mobile numbers that pass a format check. The combined list goes to `UserUtils.getUsers`. All
 * provider queries run on `Dispatchers.IO` and need the contacts-read permission that Android
 * requires for `ContactsContract`.
 */
package com.pi.revolution.core.repositories.impl

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import com.pi.revolution.core.exceptions.NoValidContactsException
import com.pi.revolution.core.messaging.utils.UserUtils
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.rxvalidation.StringFormatUtils
import com.sendbird.android.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsRepositoryImpl : ContactsRepository {

    /**
     * Limits the columns returned from the Contacts table; the loop below reads only `_ID` from
     * each row.
     */
    private val PROJECTION = arrayOf(
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.HAS_PHONE_NUMBER,
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    )

    override suspend fun retrievePhoneContacts(context: Context): List<User> {
        return withContext(Dispatchers.IO) {
            val phoneNumbers = mutableListOf<String>()
            // The selection drops contacts with no phone number at all, and the ascending
            // display-name sort makes numbers collect in name order.
            val cursor = context.contentResolver.kQuery(
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            )

            try {
                // An empty cursor makes `moveToFirst` return false, and a null cursor skips the
                // loop; either way the list stays empty and the exception below is thrown.
                if (cursor?.moveToFirst() == true) {
                    do {
                        val id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        // Runs one extra provider query per contact and appends its numbers, so
                        // duplicates across contacts are kept.
                        phoneNumbers.addAll(getPhoneNumbersForContact(context, id))
                    } while (cursor.moveToNext())
                }
            } finally {
                // Sits in `finally` so the cursor is closed even if a per-contact query throws.
                cursor?.close()
            }

            if (phoneNumbers.isEmpty()) {
                throw NoValidContactsException()
            }

            // A null result from `getUsers` becomes an empty list.
            return@withContext UserUtils.getUsers(phoneNumbers).orEmpty()
        }
    }

    override suspend fun filterContacts(contacts: List<User>, query: String?): List<User> {
        return withContext(Dispatchers.IO) {
            // A null query returns the list unchanged, and an empty query keeps every contact
            // because `contains("")` is true.
            return@withContext if (query == null) {
                contacts
            } else {
                contacts.filter {
                    // Matching ignores case and checks the nickname first, then the formatted user
                    // ID.
                    it.nickname.contains(query, true) || filterPhoneNumbers(it, query)
                }
            }
        }
    }

    private fun filterPhoneNumbers(contact: User, query: String): Boolean {
        // The query is compared against the formatted form of `userId`, not the raw ID.
        val phoneNumber = StringFormatUtils.formatPhoneNumberAsE164(contact.userId)
        return phoneNumber.contains(query, true)
    }

    private fun ContentResolver.kQuery(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Forwards directly to `ContentResolver.query`, so the result may be null.
        return query(uri, projection, selection, selectionArgs, sortOrder)
    }

    internal suspend fun getPhoneNumbersForContact(context: Context, id: Int): MutableList<String> {
        return withContext(Dispatchers.IO) {
            val phoneNumbers = mutableListOf<String>()
            // Only mobile numbers of the given contact
            val cursor = context.contentResolver.kQuery(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id + " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                null,
                null
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val phoneNumber =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    // The format check runs on the formatted string, but the raw `NUMBER` value is
                    // what gets stored.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(
                            StringFormatUtils.formatPhoneNumberAsE164(
                                phoneNumber
                            )
                        )
                    ) {
                        phoneNumbers.add(phoneNumber)
                    }
                } while (cursor.moveToNext())
            }
            cursor?.close()

            return@withContext phoneNumbers
        }
    }
}
