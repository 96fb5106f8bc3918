/*
 * Contract for the locally kept user state: id, token, verification and terms flags, phone, name,
 * email, image, messaging and device tokens, and a favorites set. Read-only has-flags report
 * whether a value is present, and clear resets everything.
 */
package com.pi.revolution.core.persistance

import com.pi.revolution.core.models.Profile

interface UserProfile {
    var id: Long

    val hasToken: Boolean
    var token: String

    var hasBeenVerified: Boolean

    var phoneNumber: String

    val hasName: Boolean
    fun setProfileInfo(profile: Profile)
    var firstName: String
    var lastName: String

    val hasEmail: Boolean
    var email: String

    val hasImage: Boolean
    var image: String

    var unlocked: Boolean

    var hasAcceptedTermsAndConditions: Boolean

    var messagingId: String

    var messagingToken: String

    var deviceToken: String

    var favorites: Set<String>
    fun addFavorite(id: String)
    fun removeFavorite(id: String)

    fun clear()
}
