/*
 * Keeps the signed-in user's profile in the app's default SharedPreferences, one
 * RxSharedPreferences Preference per field. The init block binds every field to its key and
 * default before any property can be read. Each property reads or writes its preference directly,
 * and the has* checks test whether a key is stored rather than what its value is. setProfileInfo
 * fills most fields from a Profile in one call, and clear deletes every key except the device
 * token and terms acceptance.
 */
package com.pi.revolution.core.persistance.impl

import android.content.Context
import android.preference.PreferenceManager
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.pi.revolution.core.models.Profile
import com.pi.revolution.core.persistance.UserProfile

/**
 * This class implements the UserProfile with SharedPreferences
 *
 */
class UserProfileImpl(context: Context) : UserProfile {

    private val mDeviceToken: Preference<String>
    private val mEmail: Preference<String>
    private val mFirstName: Preference<String>
    private val mHasAcceptedTermsAndConditions: Preference<Boolean>
    private val mHasBeenVerified: Preference<Boolean>
    private val mId: Preference<Long>
    private val mImage: Preference<String>
    private val mLastName: Preference<String>
    private val mMessagingId: Preference<String>
    private val mMessagingToken: Preference<String>
    private val mPhoneNumber: Preference<String>
    private val mToken: Preference<String>
    private val mFavorites: Preference<Set<String>>
    private val mUnlocked: Preference<Boolean>

    init {
        // All preferences share this one default store, so other code reading these same keys from
        // it sees the same values.
        val rxPreferences = RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(context))
        mDeviceToken = rxPreferences.getString("pref.device_token")
        mEmail = rxPreferences.getString("pref.email", "")
        mFirstName = rxPreferences.getString("pref.firstName", "")
        mHasAcceptedTermsAndConditions = rxPreferences.getBoolean("pref.hasAcceptedTermsAndConditions", false)
        mHasBeenVerified = rxPreferences.getBoolean("pref.hasBeenVerified", false)
        // A stored id is never -1 unless written as such, so -1 here means no id has been saved or
        // it was cleared.
        mId = rxPreferences.getLong("pref.id", -1L)
        mImage = rxPreferences.getString("pref.image", "")
        mLastName = rxPreferences.getString("pref.lastName", "")
        mMessagingId = rxPreferences.getString("pref.messagingId", "")
        mMessagingToken = rxPreferences.getString("pref.messagingToken", "")
        mPhoneNumber = rxPreferences.getString("pref.phone", "")
        mToken = rxPreferences.getString("pref.token", "")
        // Favorites read as an empty set until something is stored.
        mFavorites = rxPreferences.getStringSet("pref.favorites", emptySet())
        mUnlocked = rxPreferences.getBoolean("pref.unlocked", false)
    }

    override var deviceToken: String
        get() = mDeviceToken.get()
        set(value) {
            mDeviceToken.set(value)
        }

    // An empty value removes the stored entry
    override var email: String
        get() = mEmail.get()
        set(value) {
            // Deleting instead of storing "" makes hasEmail false; the getter still returns the ""
            // default.
            if (value.isEmpty()) {
                mEmail.delete()
            } else {
                mEmail.set(value)
            }
        }

    override var firstName: String
        get() = mFirstName.get()
        set(value) {
            // An empty first name deletes the key, so hasName turns false even when a last name is
            // stored.
            if (value.isEmpty()) {
                mFirstName.delete()
            } else {
                mFirstName.set(value)
            }
        }

    override var hasAcceptedTermsAndConditions: Boolean
        get() = mHasAcceptedTermsAndConditions.get()
        set(value) {
            mHasAcceptedTermsAndConditions.set(value)
        }

    override var hasBeenVerified: Boolean
        get() = mHasBeenVerified.get()
        set(value) {
            mHasBeenVerified.set(value)
        }

    override var id: Long
        get() = mId.get()
        set(value) {
            mId.set(value)
        }

    override var image: String
        get() = mImage.get()
        set(value) {
            // Deleting on empty keeps hasImage false for a blank image.
            if (value.isEmpty()) {
                mImage.delete()
            } else {
                mImage.set(value)
            }
        }

    override var lastName: String
        get() = mLastName.get()
        set(value) {
            if (value.isEmpty()) {
                mLastName.delete()
            } else {
                mLastName.set(value)
            }
        }

    override var messagingId: String
        get() = mMessagingId.get()
        set(value) {
            mMessagingId.set(value)
        }

    override var messagingToken: String
        get() = mMessagingToken.get()
        set(value) {
            mMessagingToken.set(value)
        }

    override var phoneNumber: String
        get() = mPhoneNumber.get()
        set(value) {
            // No empty check here: setting "" stores it, so the key stays present.
            mPhoneNumber.set(value)
        }

    override var token: String
        get() = mToken.get()
        set(value) {
            // An empty token is stored, not deleted, so hasToken stays true after setting "".
            mToken.set(value)
        }

    override var favorites: Set<String>
        get() = mFavorites.get()
        set(value) {
            // The value is copied into a fresh set before it is stored.
            mFavorites.set(value.toSet())
        }

    override var unlocked: Boolean
        get() = mUnlocked.get()
        set(value) {
            mUnlocked.set(value)
        }

    /**
     * Tests only for a stored key: after email = "" the key is gone and this returns false.
     */
    override val hasEmail: Boolean
        get() = mEmail.isSet

    override val hasImage: Boolean
        get() = mImage.isSet

    /**
     * Both keys must be stored; setting only firstName = "Ann" still gives false.
     */
    override val hasName: Boolean
        get() = mFirstName.isSet && mLastName.isSet

    override val hasToken: Boolean
        get() = mToken.isSet

    /**
     * Null text fields become "", which deletes email, firstName, image and lastName but stores ""
     * for messagingId and messagingToken. deviceToken, phoneNumber, hasBeenVerified and
     * hasAcceptedTermsAndConditions are left unchanged.
     */
    override fun setProfileInfo(profile: Profile) {
        email = profile.email ?: ""
        firstName = profile.firstName ?: ""
        id = profile.id
        image = profile.image ?: ""
        lastName = profile.lastName ?: ""
        messagingId = profile.messagingId ?: ""
        messagingToken = profile.messagingToken ?: ""
        token = profile.token
        favorites = profile.favorites.toSet()
        unlocked = profile.unlocked
    }

    /**
     * After this call, reads return the defaults, for example -1 for id and false for unlocked,
     * while deviceToken and hasAcceptedTermsAndConditions keep their stored values.
     */
    override fun clear() {
        mEmail.delete()
        mFirstName.delete()
        mHasBeenVerified.delete()
        mId.delete()
        mImage.delete()
        mLastName.delete()
        mMessagingId.delete()
        mMessagingToken.delete()
        mPhoneNumber.delete()
        mToken.delete()
        mFavorites.delete()
        mUnlocked.delete()
    }

    override fun addFavorite(id: String) {
        // Read, change a copy, write back: adding an id already in the set still rewrites the same
        // set.
        val faves = favorites.toMutableSet()
        faves.add(id)
        favorites = faves
    }

    override fun removeFavorite(id: String) {
        // Removing an id that is not present writes the set back unchanged.
        val faves = favorites.toMutableSet()
        faves.remove(id)
        favorites = faves
    }
}
