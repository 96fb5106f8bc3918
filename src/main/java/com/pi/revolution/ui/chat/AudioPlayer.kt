package com.pi.revolution.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * 音频播放
 */
object AudioPlayer {

    private val listeners: MutableList<AudioMessagePlayerListener> = mutableListOf()
    private var currentPlayingSource: Uri? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Runs once prepareAsync finishes, so playback and the start notification happen later, not
     * inside play.
     */
    private val onPreparedListener = MediaPlayer.OnPreparedListener {
        // The MediaPlayer has moved to the Prepared state, so we can start playback.
        it.start()
        currentPlayingSource?.let { notifyOnStartPlayback(it) }
    }

    private val onCompletionListener = MediaPlayer.OnCompletionListener {
        // Playback is done; the player is released and cleared before the listeners are told.
        it.release()
        mediaPlayer = null
        currentPlayingSource?.let { notifyOnStopPlayback(it) }
    }

    fun isPlaying(source: Uri): Boolean {
        // False with no player, while still preparing, or when a different source is loaded.
        return mediaPlayer?.isPlaying ?: false && currentPlayingSource == source
    }

    /**
     * Plays the given audio source.
     */
    fun play(context: Context, uri: Uri) {
        // Any playing audio is stopped first so listeners receive onStopPlayback for it before the
        // new source begins.
        stop()
        // A player that is still preparing is not stopped above, so it is released here.
        mediaPlayer?.release()
        val player = MediaPlayer()
        // Set before preparing so the prepared callback reports this uri.
        currentPlayingSource = uri
        player.setDataSource(context, uri)
        player.setOnPreparedListener(onPreparedListener)
        player.setOnCompletionListener(onCompletionListener)
        player.prepareAsync()
        mediaPlayer = player
    }

    /**
     * Stop the currently playing audio
     */
    fun stop() {
        mediaPlayer?.let {
            // Only a playing player is stopped and cleared; otherwise nothing changes.
            if (it.isPlaying) {
                it.stop()
                it.release()
                it.setOnPreparedListener(null)
                it.setOnCompletionListener(null)
                currentPlayingSource?.let { source -> notifyOnStopPlayback(source) }
                currentPlayingSource = null
                mediaPlayer = null
            }
        }
    }

    private fun notifyOnStartPlayback(source: Uri) {
        listeners.forEach { listener ->
            listener.onStartPlayback(source)
        }
    }

    private fun notifyOnStopPlayback(source: Uri) {
        listeners.forEach { listener ->
            listener.onStopPlayback(source)
        }
    }

    /**
     * Adds a playback listener to receive updates for audio playback.
     */
    fun addListener(listener: AudioMessagePlayerListener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Removes a playback listener from the player.
     */
    fun removeListener(listener: AudioMessagePlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners to get updated about audio message playback status.
     */
    interface AudioMessagePlayerListener {
        fun onStartPlayback(url: Uri)
        fun onStopPlayback(url: Uri)
    }
}
