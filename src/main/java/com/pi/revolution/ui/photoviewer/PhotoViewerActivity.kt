/*
 * Shows one remote image full screen, loaded by Glide from a URL that arrives in the launching
 * intent. Callers start it through startInstance, which puts the URL under EXTRA_URL. onCreate
 * shows the progress bar, reads that extra and hands it to Glide with loadingListener attached.
 * The listener hides the progress bar on either outcome, and on failure it shows a dialog whose OK
 * button closes the activity.
 */
package com.pi.revolution.ui.photoviewer

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pi.general.hide
import com.pi.general.show
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity
import kotlinx.android.synthetic.main.activity_photo_viewer.*

class PhotoViewerActivity : AbstractBaseActivity() {

    // Both callbacks return false, so Glide still does its own handling after them; on success
    // that is setting the drawable into pvPhoto.
    private val loadingListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
        ): Boolean {
            pbLoading.hide()
            AlertDialog.Builder(this@PhotoViewerActivity).setMessage(R.string.error_failed_to_load_image)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    finish() // Kill the dialog and this activity if the image fails to load
                }.show()
            // Returning false lets Glide go on with its normal failure handling for the target, in
            // addition to the dialog.
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            pbLoading.hide()
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate
        setContentView(R.layout.activity_photo_viewer)

        // Set up the toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_white)
        // A null title keeps the app name out of the toolbar, so only the up indicator shows.
        supportActionBar?.title = null

        // Display the loading progress bar
        pbLoading.show()

        // Grab the url from the intent
        val photoUrl = intent.getStringExtra(EXTRA_URL) ?: return

        // Load the photo
        GlideApp.with(this).load(photoUrl).listener(loadingListener).into(pvPhoto)
    }

    companion object {

        const val EXTRA_URL = "extra.url"

        /**
         * Builds an explicit intent with url under EXTRA_URL, the key that onCreate reads, and
         * starts it from the given context.
         */
        fun startInstance(context: Context, url: String) {
            val intent = Intent(context, PhotoViewerActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }
}
