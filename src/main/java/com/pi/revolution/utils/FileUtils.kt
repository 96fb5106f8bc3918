/*
 * Creates files in the app's external files directory, either under a given name or under a
 * generated unique name. It also turns such a file into a content Uri through FileProvider so it
 * can be shared.
 */
package com.pi.revolution.utils

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.pi.revolution.R
import com.pi.revolution.core.enumerations.MimeType

import java.io.File
import java.io.IOException

import kotlin.random.Random
import kotlin.random.nextInt

import org.joda.time.DateTime

object FileUtils {
    @Throws(IOException::class)
    fun createFile(
        context: Context,
        filename: String
    ) = getFile(context, filename).apply {
        // createNewFile returns false when the name is already taken, and this turns that into an
        // IOException.
        if (!createNewFile()) throw IOException("File already exists")
    }

    @Throws(IOException::class)
    fun createFile(
        context: Context,
        type: MimeType
    ): File {
        var file: File
        // Retries with a freshly generated name until an unused one is found
        do {
            file = getFile(context, generateFileName(type))
        } while (!file.createNewFile())
        return file
    }

    private fun getFile(
        context: Context,
        filename: String
    ) = File(context.getExternalFilesDir(null), filename)

    private fun generateFileName(type: MimeType): String {
        // A timestamp plus a random number from 0 to 1000 inclusive, padded to four digits; for
        // example, millis 1600000000000 and 42 give "1600000000000_0042." followed by
        // type.extension.
        return "${DateTime.now().millis}_${Random.nextInt(0..1000).toString().padStart(4, '0')}.${type.extension}"
    }

    fun getUrl(
        context: Context,
        file: File
    ): Uri = FileProvider.getUriForFile(
        context,
        context.getString(R.string.file_provider_authority),
        file
    )
}
