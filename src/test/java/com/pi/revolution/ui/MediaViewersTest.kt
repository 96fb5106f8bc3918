/*
 * Checks the two media viewers. The photo test uploads a small PNG through FilesRepository so the
 * URL it gets back is served by the account server, opens PhotoViewerActivity on it and waits for
 * the loading view to hide and a drawable to be set. A URL for a file the server lacks must bring
 * up a dialog whose positive button closes the viewer. The video test only checks that
 * VideoPlayerActivity binds a player to its view for the given URL, and then takes the activity
 * down.
 */
package com.pi.revolution.ui

import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.ui.PlayerView
import com.pi.coroutines.ServiceManager
import com.pi.revolution.AppTest
import com.pi.revolution.R
import com.pi.revolution.core.repositories.FilesRepository
import com.pi.revolution.ui.photoviewer.PhotoViewerActivity
import com.pi.revolution.ui.videoplayer.VideoPlayerActivity
import java.io.File
import kotlinx.android.synthetic.main.activity_photo_viewer.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MediaViewersTest : AppTest() {

    private fun viewPhoto(url: String) = Robolectric.buildActivity(PhotoViewerActivity::class.java,
        Intent(app, PhotoViewerActivity::class.java).putExtra(PhotoViewerActivity.EXTRA_URL, url)).setup().get()

    @Test
    fun photoViewerShowsAnUploadedImageAndClosesOnAFailedOne() {
        signIn("+14155550160")
        // The Base64 constant is decoded with default flags and written into the cache dir, so the
        // upload reads a real file.
        val png = File(app.cacheDir, "dot.png").apply { writeBytes(Base64.decode(PNG, 0)) }
        val url = runBlocking { ServiceManager[FilesRepository::class.java].uploadFile("dot.png", png, "image/png") }
        val shown = viewPhoto(url)
        // The loading view hiding marks that the load ended, and the drawable check shows it
        // succeeded.
        waitUntil { shown.pbLoading.visibility != View.VISIBLE }
        assertNotNull(shown.pvPhoto.drawable)

        // The path is not on the server, so loading fails and the error dialog comes up.
        val failed = viewPhoto("${server.baseUrl()}files/missing.png")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog must finish the viewer.
        waitUntil { failed.isFinishing }
    }

    @Test
    fun videoPlayerBindsAPlayerForTheUrl() {
        val c = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.EXTRA_URL, "${server.baseUrl()}files/clip.mp4")).setup()
        assertNotNull(c.get().findViewById<PlayerView>(R.id.pvPlayer).player)
        // Takes the activity through pause, stop and destroy after the check.
        c.pause().stop().destroy()
    }

    private companion object {
        /**
         * Base64 of the image written to dot.png before upload.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII="
    }
}
