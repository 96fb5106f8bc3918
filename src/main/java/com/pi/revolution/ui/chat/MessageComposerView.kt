/*
 * Provides the chat input bar, which switches between a text panel and a voice-recording panel and
 * sends text, camera, gallery, speech-to-text and voice content through a ChatDataSource. Camera,
 * gallery and speech actions first ask for runtime permissions, then start an activity for a
 * result. The host must feed those results back through handleActivityResult, which routes each
 * one by its request code. currentPhotoPath carries the capture target from captureImage to that
 * result, and currentRecording holds the voice clip between the record, play, stop, discard and
 * send buttons. init(activity) must run before any mic or media button is used, and setDataSource
 * enables typing notifications.
 */
package com.pi.revolution.ui.chat

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.pi.general.adapters.TextWatcherAdapter
import com.pi.general.clear
import com.pi.general.getString
import com.pi.general.hide
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.enumerations.MimeType
import com.pi.revolution.utils.ContentUtils
import com.pi.revolution.utils.FileUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.view_message_composer.view.*
import timber.log.Timber

class MessageComposerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AudioPlayer.AudioMessagePlayerListener {

    companion object {

        /**
         * Each code is passed to startActivityForResult and matched again in handleActivityResult,
         * so the four values must stay distinct.
         */
        private const val REQUEST_CODE_PHOTO = 50
        private const val REQUEST_CODE_VIDEO = 51
        private const val REQUEST_CODE_GALLERY = 52
        private const val REQUEST_CODE_SPEECH = 53

        /**
         * Quiet period of 3000 ms after the last text change before stopTyping is reported.
         */
        private const val TYPING_TIMEOUT = 3 * 1000L
    }

    /**
     * Being lateinit, any mic or media action taken before init(activity) throws; once the
     * activity is collected, get() yields null and most actions do nothing.
     */
    private lateinit var activity: WeakReference<FragmentActivity>
    /**
     * Written just before the camera is launched and read when the REQUEST_CODE_PHOTO result
     * arrives, because the camera writes to this file instead of returning data.
     */
    private var currentPhotoPath: String? = null
    /**
     * Non-null only while the voice panel is in use; it is cleared after sending or discarding.
     */
    private var currentRecording: VoiceRecording? = null
    private var dataSource: ChatDataSource? = null

    // Reports typing start on input and typing stop after TYPING_TIMEOUT without changes
    private val typingTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {}

        // Keeps startTyping to one call per burst of edits until the delayed stop resets it.
        var isTyping = AtomicBoolean(false)

        private val handler = Handler()

        private var runnable: Runnable? = null

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!isTyping.get()) {
                isTyping.set(true)
                dataSource?.startTyping()
            }
            // Cancelling the pending stop restarts the window on every change: with edits at 0 s
            // and 2 s, stopTyping fires at 5 s, not 3 s.
            handler.removeCallbacks(runnable)
            runnable = Runnable {
                isTyping.set(false)
                dataSource?.stopTyping()
            }
            handler.postDelayed(runnable, TYPING_TIMEOUT)
        }
    }

    init {
        // Inflation must come first, because every synthetic view reference below resolves inside
        // the inflated layout.
        LinearLayout.inflate(context, R.layout.view_message_composer, this)

        bAdd.setOnClickListener {
            showAddMediaMenu()
        }
        vMic.setOnClickListener {
            activity.get()?.let {
                startSpeechToText(it)
            }
        }
        // Returning true consumes the long press, so the plain click (speech-to-text) does not
        // also fire; it returns false only when the activity is gone.
        vMic.setOnLongClickListener {
            return@setOnLongClickListener activity.get()?.let { startRecording(it) } ?: false
        }
        // Releasing the finger ends a hold-to-record session; other touches return false so click
        // and long-click detection still run.
        vMic.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && currentRecording?.isRecording == true) {
                stopRecording()
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
        vSend.setOnClickListener {
            sendTextMessage()
        }
        bVoiceRecordDiscard.setOnClickListener {
            discardRecording()
        }
        bVoiceRecordPlay.setOnClickListener {
            startPlayback()
        }
        bVoiceRecordSend.setOnClickListener {
            sendRecording()
        }
        bVoiceRecordStop.setOnClickListener {
            stopRecording()
        }
        // Shows the send button only while there is text and the mic only while the field is
        // empty, so the two never show together.
        etMessageInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                vSend.toggleVisibility(!s.isNullOrEmpty())
                vMic.toggleVisibility(s.isNullOrEmpty())
            }
        })
        etMessageInput.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEND -> {
                    sendTextMessage()
                    true
                }
                else -> false
            }
        }
        // Registered for the view's whole life; onDestroy must be called to remove it.
        AudioPlayer.addListener(this)
    }

    fun init(activity: FragmentActivity) {
        this.activity = WeakReference(activity)
    }

    /**
     * Returns true only for a known request code whose result was OK and was processed; for
     * example, a photo result needs both RESULT_OK and a stored currentPhotoPath. Unknown codes
     * return false, so the caller can hand them elsewhere.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            REQUEST_CODE_PHOTO -> {
                resultCode == RESULT_OK && currentPhotoPath?.let { processImageResult(it) } == true
            }
            REQUEST_CODE_VIDEO, REQUEST_CODE_GALLERY -> {
                resultCode == RESULT_OK && data?.data?.let { processFileResult(it) } == true
            }
            REQUEST_CODE_SPEECH -> {
                resultCode == RESULT_OK && data?.let { processSpeechToText(it) } == true
            }
            else -> {
                false
            }
        }
    }

    /**
     * The typing watcher is attached only here, so no typing events are reported until a data
     * source is set.
     */
    fun setDataSource(dataSource: ChatDataSource) {
        this.dataSource = dataSource
        etMessageInput.addTextChangedListener(typingTextWatcher)
    }

    fun onDestroy() {
        AudioPlayer.removeListener(this)
    }

    /**
     * Playback start and stop both re-derive the voice button states.
     */
    override fun onStartPlayback(url: Uri) = updateVoiceRecordingUI()

    override fun onStopPlayback(url: Uri) = updateVoiceRecordingUI()

    private fun captureImage() = requestCamera(REQUEST_CODE_PHOTO) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            try {
                // A file creation failure throws IOException, which is caught below, so the camera
                // is never launched.
                val photoFile = FileUtils.createFile(context, MimeType.IMAGE_JPEG)
                currentPhotoPath = photoFile.absolutePath
                // EXTRA_OUTPUT makes the camera app write the picture into photoFile, which is why
                // processImageResult only needs the stored path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUrl(context, photoFile))
                intent.let {
                    activity.get()?.startActivityForResult(
                            Intent.createChooser(
                                    it,
                                    context.getString(R.string.select_source)
                            ),
                            REQUEST_CODE_PHOTO
                    )
                }
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    /**
     * No output file is supplied here, so the captured video comes back as a Uri in the result
     * intent and is copied by processFileResult.
     */
    private fun captureVideo() = requestCamera(REQUEST_CODE_VIDEO) {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(context.packageManager) != null) {
            intent.let {
                activity.get()?.startActivityForResult(
                        Intent.createChooser(
                                it,
                                context.getString(R.string.select_source)
                        ),
                        REQUEST_CODE_VIDEO
                )
            }
        }
    }

    /**
     * Copies the picked content into a local file named after the source, then sends that copy. It
     * returns false when the name or MIME type can't be resolved or the copy throws IOException.
     */
    private fun processFileResult(fileUrl: Uri): Boolean {
        val mimeType = ContentUtils.getMimeType(context, fileUrl)
        val name = ContentUtils.getFileName(context, fileUrl)?.let { lastPathSegment(it) }
        if (name != null && mimeType != null) {
            try {
                val outputFile = FileUtils.createFile(context, name)
                FileOutputStream(outputFile).use { output ->
                    context.contentResolver.openInputStream(fileUrl)?.use { input -> output.write(input.readBytes()) }
                }
                dataSource?.sendFileBackground(outputFile.absolutePath, mimeType)
                return true
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
        return false
    }

    /**
     * Keeps only the text after the last slash and rejects empty, "." and "..": "a/b/clip.mp4"
     * gives "clip.mp4", while "dir/" and "x/.." give null.
     */
    private fun lastPathSegment(name: String): String? {
        val segment = name.substringAfterLast('/')
        return segment.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    private fun processImageResult(filePath: String): Boolean {
        // Reports success even when no data source is set, as long as a photo path exists.
        dataSource?.sendFileBackground(filePath, MimeType.IMAGE_JPEG.value)
        return true
    }

    private fun processSpeechToText(data: Intent): Boolean {
        val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // Only the recognizer's first hypothesis is used, and it replaces any text already typed.
        val spokenText = result.firstOrNull()
        etMessageInput.setText(spokenText)
        return true
    }

    /**
     * requestEachCombined emits one combined result that is granted only if both camera and
     * storage are granted. The returned Disposable is not kept, and the !! throws if the activity
     * has been collected.
     */
    private fun requestCamera(requestCode: Int, then: (Int) -> Unit) = RxPermissions(activity.get()!!).requestEachCombined(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if (it.granted) {
                    then(requestCode)
                } else {
                    AlertDialog.Builder(context)
                            .setMessage(R.string.error_permission_required_camera)
                            .setTitle(R.string.error_permission_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }
            }

    /**
     * Opens a system picker limited to mimeType, whose result returns under REQUEST_CODE_GALLERY,
     * once read-storage permission is granted.
     */
    private fun requestGallery(mimeType: String) = RxPermissions(activity.get()!!).requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                if (it.granted) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = mimeType
                    intent.let {
                        activity.get()?.startActivityForResult(
                                Intent.createChooser(
                                        intent,
                                        context.getString(R.string.select_source)
                                ), REQUEST_CODE_GALLERY)
                    }
                } else {
                    AlertDialog.Builder(context)
                            .setMessage(R.string.error_permission_required_gallery)
                            .setTitle(R.string.error_permission_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }
            }

    private fun startSpeechToText(activity: FragmentActivity) = activity.requestMicrophonePermission {
        // The recognizer uses free-form dictation and a fixed "en-CA" language tag.
        val speechIntent =
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-CA")
        activity.startActivityForResult(speechIntent, REQUEST_CODE_SPEECH)
    }

    /**
     * The extension receiver lets callers pass in the activity they already hold, rather than
     * reading the weak reference again.
     */
    private fun FragmentActivity.requestMicrophonePermission(then: () -> Unit): Disposable {
        return RxPermissions(this).requestEachCombined(
                Manifest.permission.RECORD_AUDIO)
                .subscribe {
                    if (it.granted) {
                        then()
                    } else {
                        showMicrophonePermissionRequiredDialog()
                    }
                }
    }

    private fun showMicrophonePermissionRequiredDialog() {
        AlertDialog.Builder(context)
                .setMessage(R.string.error_permission_required_record_audio)
                .setTitle(R.string.error_permission_required)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    private fun sendTextMessage() {
        // The text is read before the field is cleared, because clearing fires the watchers, which
        // swap send back to mic.
        val input = etMessageInput.getString()
        etMessageInput.clear()
        dataSource?.sendMessage(input)
    }

    private fun showAddMediaMenu() {
        PopupMenu(context, bAdd).apply {
            menuInflater.inflate(R.menu.menu_add_media, menu)
            // Ids other than the two capture items are ignored, but the click is still reported as
            // handled.
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_capture_image -> addImage()
                    R.id.menu_capture_video -> addVideo()
                }
                return@setOnMenuItemClickListener true
            }
        }.show()
    }

    private fun addImage() {
        // Choice index 0 is the camera and 1 is the gallery, so the order of media_sources must
        // match these branches.
        AlertDialog.Builder(context)
                .setItems(R.array.media_sources) { _, which ->
                    when (which) {
                        0 -> captureImage()
                        1 -> requestGallery(MimeType.IMAGE_ANY.value)
                    }
                }
                .show()
    }

    private fun addVideo() {
        AlertDialog.Builder(context)
                .setItems(R.array.media_sources) { _, which ->
                    when (which) {
                        0 -> captureVideo()
                        1 -> requestGallery(MimeType.VIDEO_ANY.value)
                    }
                }
                .show()
    }

    /**
     * The permission request is asynchronous, so this returns true at once. Recording and the
     * switch to voice mode happen later, only if permission is granted.
     */
    private fun startRecording(activity: FragmentActivity): Boolean {
        // Any clip still held from an earlier session is discarded before a new one starts.
        currentRecording?.discard()
        activity.requestMicrophonePermission {
            currentRecording = VoiceRecording(context)
            currentRecording?.record()
            voiceMode()
        }
        return true
    }

    private fun voiceMode() {
        findViewById<View>(R.id.vMessageComposerText).hide()
        findViewById<View>(R.id.vMessageComposerVoice).show()
        updateVoiceRecordingUI()
    }

    private fun discardRecording() {
        // Discarding is refused while playback runs, so the voice panel stays visible.
        if (currentRecording?.isPlaying() != true) {
            currentRecording?.discard()
            currentRecording = null
            textMode()
        }
    }

    private fun startPlayback() {
        currentRecording?.play(context)
        updateVoiceRecordingUI()
    }

    private fun sendRecording() {
        // A local copy lets the null and isRecorded checks apply to one stable value.
        val voiceRecording = currentRecording
        if (dataSource != null && voiceRecording != null && voiceRecording.isRecorded) {
            dataSource!!.sendFileBackground(voiceRecording.file.absolutePath, MimeType.AUDIO_AAC.value)
            // The send goes out before the panel returns to text mode and the recording reference
            // is dropped.
            textMode()
            currentRecording = null
        }
    }

    private fun stopRecording() {
        currentRecording?.stop()
        // A failed recording leaves nothing to play or send, so the composer goes back to text.
        if (currentRecording?.isRecorded == false) discardRecording()
        updateVoiceRecordingUI()
    }

    private fun textMode() {
        findViewById<View>(R.id.vMessageComposerText).show()
        findViewById<View>(R.id.vMessageComposerVoice).hide()
    }

    /**
     * Button visibility is derived from the recording state. While recording, only the red stop
     * button and the recording label show. After a finished recording, play, discard and send
     * appear and stop hides. During playback, play hides and stop shows.
     */
    private fun updateVoiceRecordingUI() {
        val isPlaying = currentRecording?.isPlaying() == true
        val isRecorded = currentRecording?.isRecorded == true
        val isRecording = currentRecording?.isRecording == true
        tvVoiceRecordLabel.setText(if (isRecording) R.string.recording else R.string.voice_message)
        val color = ResourcesCompat.getColor(context.resources, if (isRecording) R.color.main_red else R.color.gray, null)
        bVoiceRecordStop.setColorFilter(color)
        bVoiceRecordStop.toggleVisibility(isRecording || isPlaying)
        bVoiceRecordPlay.toggleVisibility(isRecorded && !isPlaying)
        bVoiceRecordDiscard.toggleVisibility(isRecorded)
        bVoiceRecordSend.toggleVisibility(isRecorded)
    }
}
