/*
 * Shows a play/stop control for one chat message, and only when the bound message is an audio
 * FileMessage; otherwise the whole container is hidden. bind stores the message and data source,
 * then redraws from the shared AudioPlayer's current state. Taps go to AudioPlayer. Playback
 * changes come back through the listener callbacks, which compare the event URI with the bound
 * message's URL, so a recycled view reacts only to its own clip. The owner must pair bindListeners
 * and unbindListeners to register and remove this view.
 */
package com.pi.revolution.ui.chat

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.pi.general.hide
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.FileMessageType
import com.pi.revolution.core.messaging.utils.fileType
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import kotlinx.android.synthetic.main.view_chat_voice_message.view.*

class ChatVoiceMessageView : ConstraintLayout, AudioPlayer.AudioMessagePlayerListener {

    private var fileMessage: FileMessage? = null
    private var dataSource: ChatDataSource? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {

        // Inflate layout
        inflate(context, R.layout.view_chat_voice_message, this)

        // Get color attribute, black by default
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ChatVoiceMessageView, 0, 0)
        // The tint falls back to black when the layout sets no voiceMessageColor.
        val color = attributes.getColor(R.styleable.ChatVoiceMessageView_voiceMessageColor, Color.BLACK)
        attributes.recycle()

        // Set color to views
        tvVoiceMessageLabel.setTextColor(color)
        ivVoiceMessagePlay.setColorFilter(color)
        ivVoiceMessageStop.setColorFilter(color)

        ivVoiceMessagePlay.setOnClickListener { play() }

        ivVoiceMessageStop.setOnClickListener { stop() }

        // No message is bound yet, so this first pass hides the container until bind is called.
        updateUI()
    }

    fun bind(
        message: BaseMessage, dataSource: ChatDataSource?
    ) {
        // Any message that is not a FileMessage, or is not of the AUDIO type, becomes null.
        // Rebinding a recycled view with such a message therefore clears the previous clip and
        // hides the container.
        fileMessage = (message as? FileMessage)?.run {
            when {
                fileType === FileMessageType.AUDIO -> this
                else -> null
            }
        }
        this.dataSource = dataSource
        // Redrawing here matters because the newly bound clip may already be playing, so the stop
        // button must show at once.
        updateUI()
    }

    fun bindListeners() {
        AudioPlayer.addListener(this)
    }

    fun unbindListeners() {
        AudioPlayer.removeListener(this)
    }

    override fun onStopPlayback(url: Uri) {
        // A message without a URL gives null, which never equals the non-null event URI, so the
        // buttons stay as they are.
        if (fileMessage?.url?.let { Uri.parse(it) } == url) {
            ivVoiceMessageStop.hide()
            ivVoiceMessagePlay.show()
        }
    }

    override fun onStartPlayback(url: Uri) {
        if (fileMessage?.url?.let { Uri.parse(it) } == url) {
            ivVoiceMessageStop.show()
            ivVoiceMessagePlay.hide()
        }
    }

    // Playback starts first; the heard state is then reported only if a data source was bound.
    private fun play() {
        fileMessage?.let {
            AudioPlayer.play(context, Uri.parse(it.url))
            dataSource?.updateHeardBy(it)
        }
    }

    private fun stop() {
        fileMessage?.run {
            url?.let {
                // Stops only when this message's clip is the one playing, so a stale view cannot
                // stop another message's audio.
                if (AudioPlayer.isPlaying(Uri.parse(it))) {
                    AudioPlayer.stop()
                }
            }
        }
    }

    private fun updateUI() {

        // Toggle visibility
        vVoiceMessageContainer.toggleVisibility(fileMessage != null)

        // Check if playing or not
        val isPlaying: Boolean = fileMessage?.run {
            // When there is no message or no URL this yields null, and the elvis turns that into
            // not playing.
            url?.let { AudioPlayer.isPlaying(Uri.parse(it)) }
        } ?: false

        // Handle play button
        ivVoiceMessagePlay.toggleVisibility(!isPlaying)

        // Handle stop button
        ivVoiceMessageStop.toggleVisibility(isPlaying)
    }
}
