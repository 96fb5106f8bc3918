/*
 * Plays the video at a single URL full screen. startInstance puts the URL in the intent, and
 * onCreate parses it, builds an ExoPlayer, attaches it to the PlayerView and prepares a
 * progressive media source over a default data source. No field keeps the player, so onDestroy
 * gets it back from the view to release it.
 */
package com.pi.revolution.ui.videoplayer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pi.revolution.R
import com.pi.revolution.ui.AbstractBaseActivity

class VideoPlayerActivity : AbstractBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_white)
        supportActionBar?.title = null

        // The !! throws if the activity is started without EXTRA_URL; startInstance always sets
        // it.
        val uri = Uri.parse(intent.getStringExtra(EXTRA_URL)!!)
        val player = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.pvPlayer).apply {
            this.player = player
        }
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "revolutionChat"))
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        // Nothing here sets playWhenReady; this step only prepares the source.
        player.prepare(mediaSource)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe calls let this step finish quietly if the view or its player is missing.
        findViewById<PlayerView>(R.id.pvPlayer)?.player?.release()
    }

    companion object {
        const val EXTRA_URL = "extra.url"

        fun startInstance(context: Context, url: String) {
            Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                context.startActivity(this)
            }
        }
    }
}
