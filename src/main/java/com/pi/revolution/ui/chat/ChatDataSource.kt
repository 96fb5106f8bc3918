package com.pi.revolution.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.META_KEY_DELETED_FOR
import com.pi.revolution.core.messaging.utils.META_KEY_HEARD_BY
import com.pi.revolution.core.messaging.utils.META_KEY_LAST_MESSAGE_FOR
import com.pi.revolution.core.messaging.utils.heardByUsers
import com.pi.revolution.core.messaging.utils.usersDeletedFor
import com.pi.revolution.core.messaging.utils.isCurrentUserMessage
import com.pi.revolution.core.messaging.utils.isRead
import com.pi.revolution.core.messaging.utils.isVisibleTo
import com.pi.revolution.core.messaging.utils.isVisibleToCurrentUser
import com.pi.revolution.services.messages.FileUploadWorker
import com.pi.revolution.utils.toSimpleUser
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.MessageMetaArray
import com.sendbird.android.PreviousMessageListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage

import org.joda.time.DateTime

import timber.log.Timber

/**
 * Chat data source that converts the SendBird messages to an items list conforming a chat
 */
class ChatDataSource(private val context: Context, val channel: GroupChannel) {

    /**
     * A single fixed identifier is used, so onDestroy removes this handler by the same identifier.
     */
    companion object {
        private const val HANDLER_ID_MESSAGES = "handler.messages"
    }

    private val items = mutableListOf<Item>()
    private val allMessages = mutableListOf<BaseMessage>()
    private var onChangeListener: OnChangedListener? = null
    private var onLoadingListener: OnLoadingListener? = null

    private val messageHandler = object : SendBird.ChannelHandler() {

        override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
            // The handler is registered globally and is called for every channel, so events for
            // other channels are ignored.
            if (this@ChatDataSource.channel.url == channel.url) {
                insertMessages(listOf(message))
                // A message arriving while this source is alive is marked read at once.
                this@ChatDataSource.channel.markAsRead()
                updateLastMessageMetaData()
            }
        }

        override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
            if (this@ChatDataSource.channel.url == channel.url) {
                updateMessages(listOf(message))
                updateRead()
            }
        }

        override fun onMessageDeleted(channel: BaseChannel, msgId: Long) {
            if (this@ChatDataSource.channel.url == channel.url) {
                deleteMessage(msgId)
                updateLastMessageMetaData()
            }
        }

        override fun onReadReceiptUpdated(channel: GroupChannel) {
            if (this@ChatDataSource.channel.url == channel.url) {
                updateRead()
            }
        }

    }
    private val fileUploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast action is shared by uploads to every channel, so only uploads for this
            // channel are taken.
            if (intent.getStringExtra(FileUploadWorker.EXTRA_CHANNEL_URL) != channel.url) return

            // Send message bytes over a local broadcast, so if it's received create a message out of it
            intent.getByteArrayExtra(FileUploadWorker.EXTRA_NEW_MESSAGE)?.let {
                insertMessages(listOf(BaseMessage.buildFromSerializedData(it)))
            }
        }
    }

    private var fetchQuery: PreviousMessageListQuery? = null

    init {
        SendBird.addChannelHandler(HANDLER_ID_MESSAGES, messageHandler)
        fetchQuery = channel.createPreviousMessageListQuery()
        // Loaded messages need their meta arrays, since "deleted_for" and "heard_by" are stored
        // there.
        fetchQuery?.includeMetaArray = true

        // Setup BroadcastReceiver for file uploads
        val intentFilter = IntentFilter(FileUploadWorker.ACTION_FILE_MESSAGE_SENT)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(fileUploadReceiver, intentFilter)
    }

    fun deleteMessage(message: BaseMessage) {
        //delete anywhere
        channel.deleteMessage(message) {
            Timber.e(it)
        }
    }

    fun deleteMessageFor(message: BaseMessage, userIds: List<String>) {
        // Existing ids are kept and new ones appended without duplicates, because the whole list
        // replaces the stored array.
        val deletedFor = message.usersDeletedFor.toMutableList()
        userIds.forEach { userId ->
            if (!deletedFor.contains(userId)) deletedFor.add(userId)
        }
        updateMetaValues(message, META_KEY_DELETED_FOR, deletedFor)
    }

    fun updateHeardBy(message: FileMessage) {
        val heardBy = message.heardByUsers.toMutableList()
        val currentUser = SendBird.getCurrentUser().toSimpleUser()
        if (!heardBy.contains(currentUser)) {
            heardBy.add(currentUser)
        }
        // Each user is stored as one JSON string in the "heard_by" array.
        updateMetaValues(message, META_KEY_HEARD_BY, heardBy.map { Gson().toJson(it) })
    }

    private fun updateMetaValues(
        message: BaseMessage,
        key: String,
        values: List<String>
    ) {
        // The key is deleted before the values are added, so the array holds exactly the given
        // list instead of appending to it. The add runs inside the delete callback to keep that
        // order, and it runs even if the delete reports an error.
        channel.deleteMessageMetaArrayKeys(message, listOf(key)) { _, _ ->
            channel.addMessageMetaArrayValues(
                message,
                listOf(MessageMetaArray(key, values))
            ) { newMessage, e ->
                if (e == null) {
                    // Update to retrieve updated BaseMessage object
                    updateMessages(listOf(newMessage))
                } else {
                    Timber.e(e)
                }
            }
        }
    }

    fun fetchMore(limit: Int = 20) {
        onLoadingListener?.onLoadingStarted()
        fetchQuery?.load(limit, true) { messages, e ->
            e?.let { Timber.e(it) } ?: insertMessages(messages)
            onLoadingListener?.onLoadingFinished()
        }
    }

    fun getItem(position: Int) = items[position]

    fun itemCount() = items.size

    val lastMessage: BaseMessage? get() {
        // Items are kept newest first, so index 0 is the latest visible message.
        return if (itemCount() > 0) items[0].message else null
    }

    fun onDestroy() {
        // Stop receiving notifications when a file message is uploaded
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fileUploadReceiver)
        SendBird.removeChannelHandler(HANDLER_ID_MESSAGES)
    }

    fun sendFileBackground(filePath: String, mimeType: String) {
        val intent = Intent(context, FileUploadWorker::class.java)
            .setAction(FileUploadWorker.ACTION_FILE_MESSAGE_SENT)
            .putExtra(FileUploadWorker.EXTRA_CHANNEL, channel.serialize())
            .putExtra(FileUploadWorker.EXTRA_FILE_PATH, filePath)
            .putExtra(FileUploadWorker.EXTRA_FILE_MIME_TYPE, mimeType)
        context.startService(intent)
    }

    fun sendMessage(text: String) {
        channel.sendUserMessage(text) { userMessage, e ->
            if (e == null) {
                insertMessages(listOf(userMessage))
            } else {
                Timber.e(e)
            }
            updateLastMessageMetaData()
        }
    }

    fun setOnChangeListener(listener: OnChangedListener?) {
        this.onChangeListener = listener
    }

    fun setOnLoadingListener(listener: OnLoadingListener?) {
        this.onLoadingListener = listener
    }

    /**
     * Notifies the user has started to type in the chat
     */
    fun startTyping() {
        channel.startTyping()
    }
    /**
     * Notifies the user has stopped to type in the chat
     */
    fun stopTyping() {
        channel.endTyping()
    }

    private fun insertMessages(messages: List<BaseMessage>) {
        // All messages are kept here, including ones hidden from the current user, because
        // per-member last messages are computed from this list.
        // Kept newest first, whether a page of older messages or a new one arrives.
        allMessages.addAll(messages)
        allMessages.sortByDescending { it.createdAt }

        fun insertItem(index: Int, item: Item): Int {
            items.add(index, item)
            // The item at index + 1 is older, so "next" points to the newer neighbour and
            // "previous" to the older one.
            items.getOrNull(index + 1)?.let {// maybe somehow bind these two. only set one is not right
                it.next = item
                item.previous = it
            }
            items.getOrNull(index - 1)?.let {
                it.previous = item
                item.next = it
            }
            return index
        }

        // Skips all items that are not older than the new one
        tailrec fun findInsertIndex(item: Item, index: Int): Int {
            return when {
                // Items are ordered newest first. The new item goes after every item with the same
                // or a newer timestamp. For example, inserting 8 into [10, 8, 5] skips 10 and 8
                // and lands at index 2, giving [10, 8, 8, 5].
                items.getOrNull(index)?.timestamp?.let { it >= item.timestamp } == true -> findInsertIndex(item, index + 1)
                else -> insertItem(index, item)
            }
        }

        messages.filter { it.isVisibleToCurrentUser }
            .map { Item(it, channel) }
            .map { findInsertIndex(it, 0) }
            .groupBy { it }
            .map { it.key to it.value.size }
            .forEach {
                val index = it.first
                val count = it.second
                if (count == 1) onChangeListener?.onItemInserted(index)
                else onChangeListener?.onItemRangeInserted(index, count)

                // the item before also changes since it has a new previous item now
                if (index > 0) onChangeListener?.onItemChanged(index - 1)
            }
    }

    private fun deleteMessage(id: Long) {
        allMessages.find { it.messageId == id }?.let { allMessages.remove(it) }
        items.indexOfFirst { it.id == id }.takeIf { it != -1 }.apply {
            // When the id is not shown, this returns from deleteMessage without notifying.
            removeItem(this ?: return)
        }
    }

    /**
     * Removes the shown item at index; the neighbours on both sides of the gap now point to each
     * other, and the item before also changes since its neighbour is gone.
     */
    private fun removeItem(index: Int) {
        items.removeAt(index)
        items.getOrNull(index)?.next = items.getOrNull(index - 1)
        items.getOrNull(index - 1)?.previous = items.getOrNull(index)
        onChangeListener?.onItemRemoved(index)
        if (index > 0) onChangeListener?.onItemChanged(index - 1)
    }

    internal fun updateMessages(messages: List<BaseMessage>) {
        fun updateMessage(message: BaseMessage): Int {
            // The new snapshot (meta arrays) also replaces the kept copy used for last messages.
            allMessages.indexOfFirst { it.messageId == message.messageId }.takeIf { it != -1 }?.let { allMessages[it] = message }
            return items.indexOfFirst { it.id == message.messageId }
                .takeIf { it != -1 }?.also {
                    // The replacement is relinked into both neighbours so the chain no longer
                    // references the old item, and its read state is recomputed.
                    val old = items[it]
                    // maybe wrong order
                    Item(message, channel).also { new ->
                        new.previous = old.previous
                        new.next = old.next
                        old.previous?.next = new
                        old.next?.previous = new
                        items[it] = new
                    }
                } ?: -1
        }
        // should check that user has even seen the message since visibility can change!
        messages.forEach { message ->
            val messageIndex = updateMessage(message)
            // Only update if we have it already (since not all mentioned messages are in view)
            if (messageIndex >= 0) {
                if (message.isVisibleToCurrentUser) {
                    onChangeListener?.onItemChanged(messageIndex)
                } else {
                    // since the current user shouldn't see the message now..
                    removeItem(messageIndex)
                }
            }
        }

        updateLastMessageMetaData()
    }

    private fun updateRead() {
        items.forEachIndexed { index, item ->
            if (!item.message.isCurrentUserMessage || item.isRead) return@forEachIndexed
            val isRead = item.message.isRead(channel)
            if (item.isRead != isRead) {
                item.isRead = isRead
                onChangeListener?.onItemChanged(index)
            }
        }
    }

    /**
     * Updates the last message for every user in an individual key, this can then be used
     * to show a more accurate representation of the latest message someone can see
     */
    private fun updateLastMessageMetaData() {
        val data = hashMapOf<String, String>()
        // One key per member, set to that member's newest visible message text, or an empty string
        // when there is none or its type is neither user nor file.
        channel.members?.forEach { member ->
            data[META_KEY_LAST_MESSAGE_FOR + member.userId] =
                allMessages.find { message -> message.isVisibleTo(member.userId) }?.let {
                    when (it) {
                        is UserMessage -> it.message
                        is FileMessage -> context.getString(R.string.file)
                        else -> ""
                    }
                } ?: ""
        }
        channel.updateMetaData(data) { _, e ->
            Timber.e(e)
        }
    }

    interface OnChangedListener {
        fun onDataSetChanged()
        fun onItemChanged(position: Int)
        fun onItemInserted(position: Int)
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemRangeChanged(positionStart: Int, itemCount: Int)
        fun onItemRangeInserted(positionStart: Int, itemCount: Int)
        fun onItemRangeRemoved(positionStart: Int, itemCount: Int)
        fun onItemRemoved(position: Int)
    }

    interface OnLoadingListener {
        fun onLoadingStarted()
        fun onLoadingFinished()
    }

    /**
     * The read state is computed once here and later refreshed only by updateRead.
     */
    class Item(val message: BaseMessage, channel: GroupChannel) {
        val id = message.messageId
        val timestamp = DateTime(message.createdAt)
        val date = timestamp.toLocalDate()
        var next: Item? = null
        var previous: Item? = null
        var isRead: Boolean = message.isRead(channel)
    }
}
