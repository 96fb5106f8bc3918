package com.pi.revolution.services.messages

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pi.coroutines.ScopedService
import com.pi.coroutines.ServiceManager
import com.pi.revolution.core.repositories.FilesRepository
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessageParams
import com.sendbird.android.GroupChannel

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

/**
 * This worker uploads a file and sends it as a file message to a chat channel.
 */
class FileUploadWorker: ScopedService() {

    companion object {
        // Extras
        const val EXTRA_FILE_PATH = "extra.file_path"
        const val EXTRA_FILE_MIME_TYPE = "extra.file_mime_type"
        const val EXTRA_CHANNEL_URL = "extra.channel_url"
        const val EXTRA_CHANNEL = "extra.channel"
        const val EXTRA_NEW_MESSAGE = "extra.new_message"

        // Broadcast actions
        const val ACTION_FILE_MESSAGE_SENT = "com.pi.revolution.FILE_MESSAGE_SENT"
    }

    private lateinit var repository: FilesRepository

    override fun onCreate() {
        super.onCreate()
        repository = ServiceManager.get(FilesRepository::class.java)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val filePath = intent?.getStringExtra(EXTRA_FILE_PATH)
        val file = if (filePath != null) File(filePath) else null
        val mimeType = intent?.getStringExtra(EXTRA_FILE_MIME_TYPE)
        val channel = intent?.getByteArrayExtra(EXTRA_CHANNEL)?.let {
            GroupChannel.buildFromSerializedData(it)
        }

        // If any extra is missing, or the intent itself as on a restart after START_STICKY, this
        // request is dropped. stopSelf(startId) stops the service only when startId is the latest
        // start request.
        if (file == null || channel == null || mimeType == null) {
            stopSelf(startId)
            return Service.START_STICKY
        }

        // Each start request runs in its own coroutine off the main thread and stops only its own
        // startId.
        launch {
            try {
                val filename = file.name

                // Upload the file to a remote server to get the download url and then send a message
                // via the chat service
                val url = repository.uploadFile(filename, file, mimeType)
                val message = channel.sendFileMessageAsync(filename, url, mimeType)
                broadcastFileMessageSent(channel, message)
            } catch (e: CancellationException) {
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                // Runs after success, failure and cancellation, so the service stops once the
                // latest request has finished.
                stopSelf(startId)
            }
        }

        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Sends a file message to this channel.
     *
     * @param fileName The name of the uploaded file.
     * @param fileUrl The URL of the uploaded file.
     * @param mimeType The type of the uploaded file.
     */
    private suspend fun GroupChannel.sendFileMessageAsync(
        fileName: String, fileUrl: String, mimeType: String
    ) = sendFileMessageAsync(createMessageParameters(fileName, fileUrl, mimeType))

    /**
     * Creates [FileMessageParams] from the specified file message parameters.
     *
     * @param fileName The name of the uploaded file.
     * @param fileUrl The URL of the uploaded file.
     * @param mimeType The type of the uploaded file.
     */
    private fun createMessageParameters(
        fileName: String, fileUrl: String, mimeType: String
    ) = FileMessageParams().apply {
        this.fileName = fileName
        this.fileUrl = fileUrl
        this.mimeType = mimeType
    }

    /**
     * Sends a file message to this channel.
     *
     * @param [fileMessageParams] The message parameters to send.
     */
    private suspend fun GroupChannel.sendFileMessageAsync(
        fileMessageParams: FileMessageParams
    ) = suspendCancellableCoroutine<BaseMessage> {
        // A non-null error resumes the caller with that exception, which the launch block catches
        // and logs.
        sendFileMessage(fileMessageParams, BaseChannel.SendFileMessageHandler { message, e ->
            if (e == null) {
                it.resume(message)
            } else {
                it.resumeWithException(e)
            }
        })
    }

    /**
     * Broadcasts an event when a file message is sent.
     *
     * @param channel The channel associated with the message.
     * @param message The file message.
     */
    private fun broadcastFileMessageSent(channel: GroupChannel, message: BaseMessage) {
        // Receivers get the channel URL and the serialized message, not the channel object itself.
        val intent = Intent()
            .setAction(ACTION_FILE_MESSAGE_SENT)
            .putExtra(EXTRA_CHANNEL_URL, channel.url)
            .putExtra(EXTRA_NEW_MESSAGE, message.serialize())
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
