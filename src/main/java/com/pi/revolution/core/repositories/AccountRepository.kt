/*
 * Declares suspend account operations: creating an account from a phone number, then token-based
 * verification, profile update, deletion, favorites and invites, each returning a Profile, a
 * message string or a string list.
 */
package com.pi.revolution.core.repositories

import com.pi.revolution.core.models.Profile
import java.io.File

interface AccountRepository {

    suspend fun create(phoneNumber: String): Profile

    suspend fun verify(token: String, code: String): Profile

    suspend fun resendVerification(token: String): String

    suspend fun delete(token: String, phoneNumber: String): String

    /**
     * image defaults to null, so callers may update only the text fields.
     */
    suspend fun update(
        token: String,
        firstName: String,
        lastName: String,
        email: String,
        image: File? = null,
    ): Profile

    suspend fun favorite(token: String, senderId: String): String

    suspend fun unfavorite(token: String, senderId: String): String

    suspend fun myFavorites(token: String): List<String>

    suspend fun invite(token: String, phoneNumbers: List<String>): Profile
}
