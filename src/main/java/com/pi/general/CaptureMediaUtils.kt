package com.pi.general

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

object CaptureMediaUtils {

    /**
     * A chooser between picking an image from the gallery and taking a photo with the camera; the
     * camera writes the photo into file, shared through the FileProvider of authority.
     */
    fun getImageChooserIntent(title: String, context: Context, file: File, authority: String): Intent {
        val fileUri = FileProvider.getUriForFile(context, authority, file)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cameraIntent.clipData = ClipData.newRawUri("", fileUri)

        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)

        return Intent.createChooser(galleryIntent, title)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
    }

    /**
     * Hands a gallery pick (the result's data uri) to onGalleryImage, or else a photo the camera
     * wrote into file to onCameraImage. Returns false when the result holds neither.
     */
    fun onChooseMediaResult(
        data: Intent?,
        file: File,
        onCameraImage: (File) -> Unit,
        onGalleryImage: (Uri) -> Unit
    ): Boolean {
        val galleryUri = data?.data
        return when {
            galleryUri != null -> {
                onGalleryImage(galleryUri)
                true
            }
            file.exists() && file.length() > 0 -> {
                onCameraImage(file)
                true
            }
            else -> false
        }
    }
}
