/*
 * Checks that FilesRepository throws SecurityException on upload and delete before sign-in, and
 * that after sign-in an upload returns a URL serving the file's text. It also checks FileUtils: a
 * created file is empty and named as digits, an underscore and digits plus the type's extension,
 * and it sits in the external files directory. Reusing a taken name throws, and getUrl maps the
 * file to the fileprovider content URI.
 */
package com.pi.revolution.utils

import com.pi.coroutines.ServiceManager
import com.pi.revolution.AppTest
import com.pi.revolution.core.enumerations.MimeType
import com.pi.revolution.core.repositories.FilesRepository
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest : AppTest() {

    @Test
    fun filesRepositoryRefusesWithoutTokenAndUploadsWithOne() {
        val files = ServiceManager[FilesRepository::class.java]
        val file = File(app.cacheDir, "a.txt").apply { writeText("hi") }
        assertThrows(SecurityException::class.java) { runBlocking { files.uploadFile("a.txt", file, "text/plain") } }
        assertThrows(SecurityException::class.java) { runBlocking { files.deleteFile("a.txt") } }
        signIn("+14155550185")
        assertEquals("hi", URL(runBlocking { files.uploadFile("a.txt", file, "text/plain") }).readText())
    }

    @Test
    fun fileUtilsNamesFilesByTimeAndNumberInExternalFilesAndRefusesTakenNames() {
        val voice = FileUtils.createFile(app, MimeType.AUDIO_AAC)
        // The name must be 13 digits, an underscore, 4 digits, then ".aac", and the message
        // argument shows the actual name on failure.
        assertTrue(voice.name, voice.name.matches(Regex("\\d{13}_\\d{4}\\.aac")))
        assertEquals(app.getExternalFilesDir(null), voice.parentFile)
        assertTrue(voice.exists() && voice.length() == 0L)
        assertTrue(FileUtils.createFile(app, "clip.mp4").exists())
        // Creating "clip.mp4" a second time throws, because the name is already taken.
        assertThrows(Exception::class.java) { FileUtils.createFile(app, "clip.mp4") }
        assertEquals("content://com.pi.revolution.fileprovider/external_files/${voice.name}",
            FileUtils.getUrl(app, voice).toString())
    }
}
