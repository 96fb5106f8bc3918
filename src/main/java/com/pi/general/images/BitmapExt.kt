package com.pi.general.images

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Writes the bitmap as a JPEG of the given quality (0-100), replacing the file's content.
 */
fun Bitmap.writeBitmapToFile(file: File, quality: Int) {
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.JPEG, quality, it) }
}
