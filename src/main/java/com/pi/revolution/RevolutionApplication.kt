/*
 * Sets up crash reporting and the SendBird client when the process starts, then registers the
 * app's repositories and user profile in ServiceManager so later code can fetch them by interface.
 */
package com.pi.revolution

import androidx.multidex.MultiDexApplication
import com.bugsnag.android.Bugsnag
import com.pi.coroutines.ServiceManager
import com.pi.revolution.core.network.NetworkInstance
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.core.persistance.impl.UserProfileImpl
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.revolution.core.repositories.FilesRepository
import com.pi.revolution.core.repositories.impl.AccountRepositoryImpl
import com.pi.revolution.core.repositories.impl.ContactsRepositoryImpl
import com.pi.revolution.core.repositories.impl.FilesRepositoryImpl
import com.sendbird.android.SendBird

class RevolutionApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Bugsnag.init(this)
        Bugsnag.setReleaseStage("production")
        SendBird.init("YOUR_SENDBIRD_APP_ID", this)
        // Registration runs last in onCreate, so any ServiceManager.get for these types before
        // this point throws.
        registerServices()
    }

    private fun registerServices() {
        // One UserProfile instance is both registered and handed to FilesRepositoryImpl, so
        // lookups and the files repository use the same object.
        val userProfile: UserProfile = UserProfileImpl(this)
        ServiceManager.register(UserProfile::class.java, userProfile)
        ServiceManager.register(AccountRepository::class.java, AccountRepositoryImpl(NetworkInstance.accountApi))
        ServiceManager.register(ContactsRepository::class.java, ContactsRepositoryImpl())
        ServiceManager.register(FilesRepository::class.java, FilesRepositoryImpl(NetworkInstance.filesApi, userProfile))
    }
}
