/*
 * Lets the user view and edit their profile's name, email and avatar, then submits it through
 * AccountRepository. Name and email are edited in separate activities started for result, and the
 * returned values update the fields and their labels. The avatar is picked from a camera or
 * gallery chooser, stored in one cache file, size-checked and shown circle-cropped; when no such
 * file exists, the server image is shown instead. That cache file is shared by the picker, the
 * gallery loader, the size check and the upload, so initFile must run before any of them. Rx
 * subscriptions live in onStopDisposable, which is created in onStart and cleared in onStop.
 */
package com.pi.revolution.ui.profile

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.pi.coroutines.ServiceManager
import com.pi.general.CaptureMediaUtils
import com.pi.general.SimpleDialogFragment
import com.pi.general.hide
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.general.images.writeBitmapToFile
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.core.repositories.AccountRepository
import com.pi.revolution.ui.AbstractBaseActivity
import com.pi.revolution.ui.main.LandingActivity
import com.pi.rx.disposeWith
import com.pi.rxvalidation.RxValidation
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import timber.log.Timber

class ProfileActivity : AbstractBaseActivity() {

    companion object {
        const val FILE_PROVIDER_AUTHORITY = "com.pi.revolution.fileprovider"
        /**
         * Limit in megabytes; checkFileSizeValid adds one to the measured size before comparing
         * against it.
         */
        const val IMAGE_SIZE_LIMIT: Long = 20
        const val IMAGE_FILENAME = "photo.jpg"
        /**
         * Passed to Glide's override, so this value is requested as both the target width and
         * height of the decoded gallery bitmap.
         */
        const val MAX_GALLERY_IMAGE_SIZE = 500

        /**
         * The name and email keys are used both for saved instance state and for the extras of the
         * edit activities' results.
         */
        const val EXTRA_CAN_SKIP = "EXTRA_CAN_SKIP"
        const val EXTRA_FIRST_NAME = "EXTRA_FIRST_NAME"
        const val EXTRA_LAST_NAME = "EXTRA_LAST_NAME"
        const val EXTRA_EMAIL = "EXTRA_EMAIL"

        /**
         * These codes tell the edit and image results apart in onActivityResult.
         */
        const val REQUEST_CODE_GET_IMAGE = 2
        const val REQUEST_UPDATE_NAME = 1
        const val REQUEST_UPDATE_EMAIL = 0
    }

    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var canSkip: Boolean = false
    /**
     * Assigned only by initFile; any read before onCreate reaches initFile throws because the
     * property is lateinit.
     */
    internal lateinit var imageFile: File

    lateinit var accountRepository: AccountRepository

    internal var onStopDisposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs; the slide animation is used only when skipping is not allowed.
        showSlideAnimation = !intent.getBooleanExtra(EXTRA_CAN_SKIP, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        accountRepository = ServiceManager.get(AccountRepository::class.java)

        canSkip = intent.getBooleanExtra(EXTRA_CAN_SKIP, false)

        // Must come before the stale-file delete and handleLoadedImage, which both read imageFile.
        initFile()

        // A fresh start takes the values from userProfile and deletes any old photo. A recreation
        // restores the edited values and keeps the file, so a photo picked before a rotation is
        // still shown.
        if (savedInstanceState == null) {
            firstName = userProfile.firstName
            lastName = userProfile.lastName
            email = userProfile.email

            // start with a clean image-file
            if (imageFile.exists()) imageFile.delete()
        } else {
            firstName = savedInstanceState.getString(EXTRA_FIRST_NAME)
            lastName = savedInstanceState.getString(EXTRA_LAST_NAME)
            email = savedInstanceState.getString(EXTRA_EMAIL)
        }

        tvPhoneNumber.text = userProfile.phoneNumber

        setupNameTextField()
        setupEmailTextField()

        bSkip.toggleVisibility(canSkip)

        // Shows the picked file if one exists, otherwise the server image.
        handleLoadedImage()

        ivEditAvatar.setOnClickListener { getPermissionsAndSelectMedia() }
        tvEmail.setOnClickListener { getNewEmail() }
        tvName.setOnClickListener { getNewName() }
        bSubmit.setOnClickListener { updateProfile() }
        bSkip.setOnClickListener { skip() }
    }


    override fun onStart() {
        super.onStart()

        onStopDisposable = CompositeDisposable()

        // Each name is checked once, using the value it has when onStart runs, and submit is
        // enabled only when both are non-blank. For example, "Ann" with an empty last name
        // disables it. An error in the check leaves submit enabled.
        RxValidation.areAllEntriesValid(
                Observable.just(firstName.orEmpty()).map { it.isNotBlank() },
                Observable.just(lastName.orEmpty()).map { it.isNotBlank() })
                .subscribeBy(
                        onNext = { isValid -> bSubmit.isEnabled = isValid },
                        onError = { bSubmit.isEnabled = true })
                .disposeWith(onStopDisposable)

    }


    /**
     * Saves the edited values so recreation restores them instead of reloading them from
     * userProfile.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(EXTRA_FIRST_NAME, firstName)
        outState.putString(EXTRA_LAST_NAME, lastName)
        outState.putString(EXTRA_EMAIL, email)
        super.onSaveInstanceState(outState)
    }


    override fun onStop() {
        super.onStop()
        // Disposes the validation and permission subscriptions; onStart builds a new composite
        // anyway.
        onStopDisposable?.clear()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_UPDATE_EMAIL -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The email becomes null if the result carries no extra, and the label then
                    // falls back to the placeholder string.
                    email = data?.getStringExtra(EXTRA_EMAIL)
                    setupEmailTextField()
                }
            }
            REQUEST_UPDATE_NAME -> {
                if (resultCode == Activity.RESULT_OK) {
                    // orEmpty keeps both names non-null after a name edit.
                    firstName = data?.getStringExtra(EXTRA_FIRST_NAME).orEmpty()
                    lastName = data?.getStringExtra(EXTRA_LAST_NAME).orEmpty()
                    setupNameTextField()
                }
            }
            REQUEST_CODE_GET_IMAGE -> {
                // Two callbacks are passed here: one reloads the image file, the other decodes a
                // gallery Uri. If the call returns false, an error is shown only for RESULT_OK, so
                // a cancelled pick stays silent.
                if (!CaptureMediaUtils.onChooseMediaResult(data, imageFile,
                                { handleLoadedImage() },
                                { galleryUri -> getGalleryImageAndLoad(galleryUri) })) {
                    if (resultCode == Activity.RESULT_OK) {
                        showError(getString(R.string.error_no_application))
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    private fun skip() {
        // The clear-task flags make the landing screen the only activity, so pressing back cannot
        // return here.
        val intent = Intent(this, LandingActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }


    private fun getNewName() {
        val intent = Intent(this, EditProfileNameActivity::class.java)
                .putExtra(EditProfileNameActivity.EXTRA_DEFAULT_FIRST_NAME, firstName)
                .putExtra(EditProfileNameActivity.EXTRA_DEFAULT_LAST_NAME, lastName)
        startActivityForResult(intent, REQUEST_UPDATE_NAME)
    }


    private fun getNewEmail() {
        val intent = Intent(this, EditProfileEmailActivity::class.java)
                .putExtra(EditProfileEmailActivity.EXTRA_DEFAULT_EMAIL, email)
        startActivityForResult(intent, REQUEST_UPDATE_EMAIL)
    }


    private fun setupNameTextField() {
        if (firstName.isNullOrEmpty() && lastName.isNullOrEmpty()) {
            tvName.text = getString(R.string.name)
        } else {
            // Shows both parts separated by a space, e.g. "Ann" and "Lee" become "Ann Lee".
            tvName.text = "$firstName $lastName"
        }
    }


    private fun setupEmailTextField() {
        tvEmail.text = if (email.isNullOrEmpty()) getString(R.string.email) else email
    }


    /**
     * Sends the profile update through the account repository
     */
    private fun updateProfile() = launch {
        try {
            // Disabled while the request runs so repeated taps cannot send it twice.
            bSubmit.isEnabled = false
            showLoading()

            val token = userProfile.token
            // The email falls back to an empty string. imageFile is passed even when it holds no
            // newly picked photo.
            val profile = accountRepository.update(token, firstName!!, lastName!!, email ?: "", imageFile)
            userProfile.setProfileInfo(profile)

            // With skipping allowed, success moves on to the landing screen; otherwise it returns
            // RESULT_OK to the caller.
            if (canSkip) {
                skip()
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } catch (e: CancellationException) {
            Timber.e(e)
        } catch (e: Exception) {
            showError(e, coordinator, false)
        } finally {
            // When job is cancelled, the button and loading views are left untouched.
            if (!job.isCancelled) {
                bSubmit.isEnabled = true
                hideLoading()
            }
        }
    }


    private fun initFile() {
        imageFile = File(cacheDir, IMAGE_FILENAME)
        // Creates the cache directory itself if it is missing; mkdir creates only that one level.
        if (!imageFile.exists()) imageFile.parentFile.mkdir()
    }

    /**
     * Requests camera and storage permissions and opens the chooser between taking a photo and the gallery
     */
    internal fun getPermissionsAndSelectMedia() {
        // requestEachCombined emits one combined result, which is granted only if all three
        // permissions are granted; firstOrError takes that result. A denial does nothing.
        RxPermissions(this)
                .requestEachCombined(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .firstOrError()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onSuccess = { permission ->
                            if (permission.granted) {
                                try {
                                    // The chooser is given imageFile and the file-provider
                                    // authority, so a camera capture can be written into the
                                    // shared cache file.
                                    val chooserIntent = CaptureMediaUtils.getImageChooserIntent(
                                            getString(R.string.image_picker),
                                            this,
                                            imageFile,
                                            FILE_PROVIDER_AUTHORITY)
                                    startActivityForResult(chooserIntent, REQUEST_CODE_GET_IMAGE)
                                } catch (ex: ActivityNotFoundException) {
                                    showError(getString(R.string.error_no_application))
                                } catch (e: Exception) {
                                    Timber.e(e)
                                }
                            }
                        },
                        onError = { Timber.e(it) })
                .disposeWith(onStopDisposable)

    }

    /**
     * Loads image from an Uri to a file and calls handleLoadedImage
     * @param filePath
     */
    private fun getGalleryImageAndLoad(filePath: Uri) {
        pbImageLoading.show()
        // The timestamp signature gives every load a new cache key, so picking the same Uri again
        // decodes it afresh.
        GlideApp.with(this)
                .asBitmap()
                .load(filePath)
                .override(MAX_GALLERY_IMAGE_SIZE)
                .dontTransform()
                .signature(ObjectKey(DateTime.now().millis))
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Overwrites any earlier pick at quality 100, then handleLoadedImage runs
                        // the size check on the new file.
                        resource.writeBitmapToFile(imageFile, 100)
                        handleLoadedImage()
                        pbImageLoading.hide()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        showError(getString(R.string.error_fetch_image))
                        pbImageLoading.hide()
                    }
                })

    }


    /**
     * Handles the image loading inside this activity either from file or from server
     */
    private fun handleLoadedImage() {
        // The file exists only if an image was picked since the last fresh start, because onCreate
        // deletes it on a fresh start.
        if (imageFile.exists()) {
            if (checkFileSizeValid(imageFile)) {
                handleValidImage()
            } else {
                handleFileSizeExceed(this, imageFile)
            }
        } else {
            loadImageFromServer()
        }
    }


    /**
     * Checks that the file size, rounded up to whole megabytes, stays within the limit
     */
    private fun checkFileSizeValid(file: File, limitSizeInMB: Long = IMAGE_SIZE_LIMIT): Boolean {
        if (!file.exists()) {
            throw IllegalStateException("the file does not exist")
        }
        // The size in MB plus one must not exceed the limit. A 19.5 MB file gives 20.5 > 20 and is
        // rejected; a 19 MB file gives exactly 20 and passes.
        return file.length().toDouble() / 1048576 + 1 <= limitSizeInMB
    }


    /**
     * Tells the user that the image is too large and deletes the file
     */
    private fun handleFileSizeExceed(activity: AbstractBaseActivity, file: File) {
        val fragment = SimpleDialogFragment()
        fragment.getDialogBuilder(activity)
                .setMessage(R.string.image_picker_error_exceed_size)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        fragment.show(activity.supportFragmentManager, "SIZE_EXCEED")
        // Deleting the file means a later load or upload cannot use the oversized image.
        file.delete()
    }


    /**
     * Loads image to avatar-view as circle-image
     */
    private fun handleValidImage() {
        GlideApp.with(ivAvatar)
                .load(imageFile)
                .apply(RequestOptions.circleCropTransform())
                .signature(ObjectKey(imageFile.lastModified()))
                .placeholder(R.drawable.placeholder_contact)
                .into(ivAvatar)
    }


    /**
     * Loads the URL-image to the avatar-view as circle-image
     */
    private fun loadImageFromServer() {
        // Without a signature, the server image uses Glide's normal caching keyed by its URL.
        GlideApp.with(ivAvatar)
                .load(userProfile.image)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.placeholder_contact)
                .into(ivAvatar)
    }


    /**
     * Shows a loading animation beside the update button
     */
    private fun showLoading() {
        // Clones the current constraints, shows the spinner and ends the button at the spinner's
        // start. beginDelayedTransition runs before applyTo so the change animates.
        ConstraintSet().also { set ->
            set.clone(constraintLayout)
            set.setVisibility(pbLoading.id, View.VISIBLE)
            set.connect(bSubmit.id, ConstraintSet.END, pbLoading.id, ConstraintSet.START)
            TransitionManager.beginDelayedTransition(constraintLayout)
            set.applyTo(constraintLayout)
        }
    }


    /**
     * Hides the loading animation and restores the update button
     */
    private fun hideLoading() {
        ConstraintSet().also { set ->
            set.clone(constraintLayout)
            set.setVisibility(pbLoading.id, View.GONE)
            // Reattaches the button's end to the parent's end, undoing the change made in
            // showLoading.
            set.connect(bSubmit.id, ConstraintSet.END, constraintLayout.id, ConstraintSet.END)
            TransitionManager.beginDelayedTransition(constraintLayout)
            set.applyTo(constraintLayout)
        }
    }

}
