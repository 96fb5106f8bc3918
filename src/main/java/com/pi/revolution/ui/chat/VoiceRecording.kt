/*
 * Records one voice clip from the microphone into a new AAC file made for this instance, then
 * plays that file back through the shared AudioPlayer by its URI. isRecording and isRecorded gate
 * each step: recording starts only when idle, and playback needs a successful stop first. stop
 * ends the recording, or otherwise this file's playback. The single MediaRecorder is released in
 * stopRecording and in discard, after which it cannot be reused; discard also deletes the file.
 * The context is held weakly and is used only for the error toast.
 */
package com.pi.revolution.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.widget.Toast
import com.pi.revolution.R
import com.pi.revolution.core.enumerations.MimeType
import com.pi.revolution.utils.FileUtils
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference

class VoiceRecording(context: Context) {

    val file: File
    val url: Uri
    private val mediaRecorder: MediaRecorder
    var isRecording = false
        private set
    /**
     * Becomes true only when stop succeeded on a capture, and discard resets it.
     */
    var isRecorded = false
        private set
    private val weakContext: WeakReference<Context>

    fun isPlaying(): Boolean {
        return AudioPlayer.isPlaying(url)
    }

    fun record() {
        // Calls made while already recording are ignored.
        if (!isRecording) {
            prepareRecording()
            startRecording()
        }
    }

    private fun prepareRecording() {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        // MediaRecorder requires this order: source, then format, then output file and encoder,
        // then prepare.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.prepare()
    }

    private fun startRecording() {
        isRecording = true
        mediaRecorder.start()
    }

    fun stop() {
        // Recording takes precedence; playback is checked only when no recording is running.
        if (isRecording) {
            stopRecording()
        } else if (isPlaying()) {
            stopPlayback()
        }
    }

    private fun stopRecording() {
        try {
            // stop throws when no valid audio was captured, for example when stopped right after
            // start; the partial file is then deleted, the user is told and it is not recorded.
            mediaRecorder.stop()
            isRecorded = true
        } catch (e: Exception) {
            Timber.e(e)
            Toast.makeText(weakContext.get(), R.string.error_recording, Toast.LENGTH_SHORT)
                .show()
            file.delete()
        }
        // Released on both the success and the failure path.
        mediaRecorder.release()
        isRecording = false
    }

    private fun stopPlayback() {
        AudioPlayer.stop()
    }

    fun play(context: Context) {
        // Plays only a successfully saved clip, and does not restart one that is already playing.
        if (isRecorded && !isPlaying()) {
            AudioPlayer.play(context, url)
        }
    }

    fun discard() {
        if (isRecording || isPlaying()) {
            stop()
        }
        // Also releases the recorder of an instance that never recorded.
        mediaRecorder.release()
        file.delete()
        isRecorded = false
    }

    init {
        // The file and its URI are fixed here, so every instance writes to its own new file.
        file = FileUtils.createFile(context, MimeType.AUDIO_AAC)
        url = FileUtils.getUrl(context, file)
        mediaRecorder = MediaRecorder()
        weakContext = WeakReference(context)
    }
}
