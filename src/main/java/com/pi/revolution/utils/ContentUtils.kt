/*
 * Reads the display name and MIME type of a content Uri through the ContentResolver.
 */
package com.pi.revolution.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.io.IOException

object ContentUtils {
    @Throws(IOException::class)
    fun getFileName(context: Context, url: Uri): String? {
        // A null cursor gives null, and so does an empty result; only the first column of the
        // first row is read, and use closes the cursor.
        return context.contentResolver.query(url, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst())
                it.getString(0)
            else
                null
        }
    }

    fun getMimeType(context: Context, url: Uri) = context.contentResolver.getType(url)
}
