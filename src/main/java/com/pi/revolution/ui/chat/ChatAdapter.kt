/*
 * Shows the messages of a ChatDataSource in a RecyclerView, with a separate row layout depending
 * on whether the current user sent each message. setDataSource attaches an internal listener that
 * turns the source's change callbacks into RecyclerView notifications and passes appends and
 * updates on to an optional OnMessagesChangedListener. It then asks for the first page. After
 * that, paging is driven by binding: each time the last row is bound, another page is requested.
 * Each row holder fills in a date header, a timestamp, a voice message view and one kind of
 * content, and it ties voice listeners to window attach and detach.
 */
package com.pi.revolution.ui.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.pi.general.hide
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.FileMessageType
import com.pi.revolution.core.messaging.utils.fileType
import com.pi.revolution.core.messaging.utils.isCurrentUserMessage
import com.pi.revolution.ui.photoviewer.PhotoViewerActivity
import com.pi.revolution.ui.videoplayer.VideoPlayerActivity
import com.pi.revolution.utils.isToday
import com.pi.revolution.utils.isYesterday
import com.sendbird.android.FileMessage
import com.sendbird.android.Sender
import com.sendbird.android.UserMessage

import java.lang.ref.WeakReference

import org.joda.time.DateTime

class ChatAdapter(context: ChatActivity): RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

    companion object {
        /**
         * Page size passed to dataSource.fetchMore for both the first load in setDataSource and
         * every end-of-list fetch.
         */
        private const val MESSAGE_PAGE_SIZE = 30

        private const val VIEW_TYPE_OTHER = 0
        private const val VIEW_TYPE_CURRENT_USER = 1
    }

    /**
     * Held weakly so rows do not keep the activity alive; once it is collected, get() returns null
     * and long presses do nothing.
     */
    val context: WeakReference<ChatActivity> = WeakReference(context)

    // Data source
    private var dataSource: ChatDataSource? = null
    private var onMessagesChangedListener: OnMessagesChangedListener? = null

    /**
     * Inserts at position 0 and full resets are reported as appends, while inserts at any other
     * position only notify the RecyclerView; moves and removals are never forwarded to
     * onMessagesChangedListener.
     */
    private val listener = object : ChatDataSource.OnChangedListener {
        override fun onDataSetChanged() {
            notifyDataSetChanged()
            onMessagesChangedListener?.onMessageAppended()
        }

        override fun onItemChanged(position: Int) {
            notifyItemChanged(position)
            onMessagesChangedListener?.onMessageUpdated()
        }

        override fun onItemInserted(position: Int) {
            notifyItemInserted(position)
            if (position == 0) onMessagesChangedListener?.onMessageAppended()
        }

        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            notifyItemRangeChanged(positionStart, itemCount)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            notifyItemRangeInserted(positionStart, itemCount)
            if (positionStart == 0) onMessagesChangedListener?.onMessageAppended()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            notifyItemRangeRemoved(positionStart, itemCount)
        }

        override fun onItemRemoved(position: Int) {
            notifyItemRemoved(position)
        }
    }

    init {
        // Ids come from ChatDataSource.Item.id, so each item's id must be unique and must not
        // change while it is in the list.
        setHasStableIds(true)
    }

    // RecyclerView.Adapter<MessageViewHolder>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // Only the two constants from getItemViewType are valid; any other value throws.
        return when (viewType) {
            VIEW_TYPE_CURRENT_USER -> OwnerMessageViewHolder(parent)
            VIEW_TYPE_OTHER -> OtherMessageViewHolder(parent)
            else -> throw RuntimeException("Unknown view type encountered")
        }
    }

    /**
     * A bind only happens when itemCount is above zero, which requires a data source, so the !!
     * holds. For example, with 30 items, binding position 29 calls fetchMore(30).
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // When we are at the end, load more
        if (position == (dataSource!!.itemCount() - 1)) fetchMore()

        // Populate view holder
        holder.bindViewHolder(dataSource!!.getItem(position))
    }

    override fun getItemCount(): Int {
        // Stays 0 until setDataSource is called, so the RecyclerView binds nothing before then.
        return dataSource?.itemCount() ?: 0
    }

    override fun getItemId(position: Int): Long {
        return dataSource!!.getItem(position).id
    }

    override fun getItemViewType(position: Int): Int {
        // Only UserMessage and FileMessage are supported; any other message type in the data
        // source throws here during layout.
        return when (val message = dataSource!!.getItem(position).message) {
            is UserMessage -> {
                if (message.isCurrentUserMessage) VIEW_TYPE_CURRENT_USER else VIEW_TYPE_OTHER
            }

            is FileMessage -> {
                if (message.isCurrentUserMessage) VIEW_TYPE_CURRENT_USER else VIEW_TYPE_OTHER
            }

            else -> throw RuntimeException("Unexpected item type encountered.")
        }
    }

    /**
     * Voice message listeners stay active only while the row is on screen, and they are removed
     * again on detach.
     */
    override fun onViewAttachedToWindow(holder: MessageViewHolder) {
        // bind voice message listeners
        holder.bindListeners()
    }

    override fun onViewDetachedFromWindow(holder: MessageViewHolder) {
        // unbind voice message listeners
        holder.unbindListeners()
    }

    fun onDestroy() {
        // Stops the data source from calling back into this adapter; the OnMessagesChangedListener
        // reference is kept.
        dataSource?.setOnChangeListener(null)
    }

    fun setDataSource(dataSource: ChatDataSource) {
        // The old source is unhooked before the swap so that it can no longer notify this adapter.
        // The new source's items reach the RecyclerView only through listener callbacks, since no
        // notify call is made here.
        this.dataSource?.setOnChangeListener(null)
        this.dataSource = dataSource
        this.dataSource?.setOnChangeListener(listener)
        fetchMore()
    }

    fun setOnMessagesChangedListener(onMessagesChangedListener: OnMessagesChangedListener?) {
        this.onMessagesChangedListener = onMessagesChangedListener
    }

    private fun fetchMore() {
        dataSource?.fetchMore(MESSAGE_PAGE_SIZE)
    }

    interface OnMessagesChangedListener {
        fun onMessageAppended()
        fun onMessageUpdated()
    }

    /**
     * Both row layouts must contain all six ids; a missing view makes findViewById return null,
     * and assigning that to these non-null properties throws when the holder is created.
     */
    abstract inner class MessageViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {

        private val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        private val ivPlay: View = itemView.findViewById(R.id.ivPlay)
        private val vVoiceMessage: ChatVoiceMessageView = itemView.findViewById(R.id.vVoiceMessage)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val tvTextMessage: TextView = itemView.findViewById(R.id.tvTextMessage)
        private val tvTimestamp: TextView = itemView.findViewById(R.id.tvTimestamp)

        val vChatBubble: View = itemView.findViewById(R.id.vChatBubble)

        /**
         * Because holders are recycled, every content setter shows or hides each of ivPhoto,
         * ivPlay and tvTextMessage, so a reused row keeps nothing from its previous message.
         * Message types outside FileMessage and UserMessage leave those views as they were. Audio
         * and plain file messages hide all three, leaving only the voice message view and the date
         * and time.
         */
        open fun bindViewHolder(item: ChatDataSource.Item) {
            // set date and time values
            setDate(item)
            setTimestamp(item.timestamp)

            // set voice message data
            vVoiceMessage.bind(item.message, dataSource)

            // parse message type
            when (item.message) {
                // parse file messages
                is FileMessage -> {
                    when (item.message.fileType) {
                        FileMessageType.AUDIO -> setAudio(item.message)
                        FileMessageType.FILE -> setFile(item.message)
                        FileMessageType.IMAGE -> setImage(item.message)
                        FileMessageType.VIDEO -> setVideo(item.message)
                    }
                }

                // parse text messages
                is UserMessage -> {
                    setText(item.message)
                }
            }

            // Reassigned on every bind so the menu gets the message currently shown. A long press
            // on the photo anchors the menu to the bubble as well.
            vChatBubble.setOnLongClickListener {
                context.get()?.showMessageMenu(vChatBubble, item.message)
                true
            }
            ivPhoto.setOnLongClickListener {
                context.get()?.showMessageMenu(vChatBubble, item.message)
                true
            }
        }

        fun bindListeners() {
            vVoiceMessage.bindListeners()
        }

        fun unbindListeners() {
            vVoiceMessage.unbindListeners()
        }

        /**
         * A message from today gets the localized "today" string, one from yesterday gets
         * "yesterday", and any other date gets month, day and year. The header is shown only on
         * the first item or when the previous item's date differs, so a run of messages sharing
         * one date shows it once.
         */
        private fun setDate(item: ChatDataSource.Item) {
            val header = when {
                item.date.isToday -> itemView.context.getString(R.string.today)
                item.date.isYesterday -> itemView.context.getString(R.string.yesterday)
                else -> item.date.toString("MMM d, yyyy")
            }
            tvDate.text = header
            val previous = item.previous
            tvDate.toggleVisibility(previous == null || previous.date != item.date)
        }

        /**
         * The message parameter is not read; the audio content is left to the voice message view.
         */
        private fun setAudio(message: FileMessage) {
            ivPhoto.hide()
            ivPlay.hide()
            tvTextMessage.hide()
        }

        private fun setFile(message: FileMessage) {
            ivPhoto.setOnClickListener {
                Toast.makeText(itemView.context, "Not implemented", Toast.LENGTH_SHORT).show()
            }

            ivPhoto.hide()
            ivPlay.hide()
            tvTextMessage.hide()
        }

        /**
         * The file URL is loaded with Glide into ivPhoto, and a tap opens the photo viewer with
         * the same URL.
         */
        private fun setImage(message: FileMessage) {
            GlideApp.with(itemView.context)
                    .load(message.url)
                    .into(ivPhoto)
            ivPhoto.setOnClickListener {
                PhotoViewerActivity.startInstance(itemView.context, message.url)
            }

            ivPhoto.show()
            ivPlay.hide()
            tvTextMessage.hide()
        }

        private fun setText(message: UserMessage) {
            tvTextMessage.text = message.message
            ivPhoto.hide()
            ivPlay.hide()
            tvTextMessage.show()
        }

        private fun setTimestamp(timestamp: DateTime) {
            // Uses a 12-hour clock with a marker, so 14:05 is shown as "2:05 PM".
            tvTimestamp.text = timestamp.toString("h:mm a")
        }

        /**
         * The video URL is loaded into ivPhoto the same way as an image, ivPlay is shown over it,
         * and a tap opens the video player with that URL.
         */
        private fun setVideo(message: FileMessage) {
            GlideApp.with(itemView.context)
                    .load(message.url)
                    .into(ivPhoto)
            ivPhoto.setOnClickListener {
                VideoPlayerActivity.startInstance(itemView.context, message.url)
            }

            ivPhoto.show()
            ivPlay.show()
            tvTextMessage.hide()
        }

    }

    inner class OwnerMessageViewHolder(parent: ViewGroup): MessageViewHolder(LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_chat_owner, parent, false)) {

        /**
         * Exists only in item_chat_owner; the indicator is visible while item.isRead is false and
         * hidden once the message is read.
         */
        private val ivUnreadIndicator: ImageView = itemView.findViewById(R.id.ivUnreadIndicator)

        override fun bindViewHolder(item: ChatDataSource.Item) {
            // bind common views
            super.bindViewHolder(item)

            // set unread indicator
            ivUnreadIndicator.toggleVisibility(!item.isRead)
        }
    }

    inner class OtherMessageViewHolder(parent: ViewGroup): MessageViewHolder(LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_chat_other, parent, false)) {

        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)

        /**
         * Both message types carry a sender, so the avatar is reloaded on every bind, replacing
         * whatever a recycled row showed before.
         */
        override fun bindViewHolder(item: ChatDataSource.Item) {
            // bind common views
            super.bindViewHolder(item)

            // set profile picture
            when (item.message) {
                is FileMessage -> setProfileImage(item.message.sender)
                is UserMessage -> setProfileImage(item.message.sender)
            }

        }

        private fun setProfileImage(sender: Sender) {
            // When profileUrl is null or empty, the gray user-circle drawable is loaded instead,
            // so recycled rows never keep another sender's picture.
            with (GlideApp.with(itemView.context)) {
                when (sender.profileUrl.isNullOrEmpty()) {
                    true -> load(R.drawable.ic_user_circle_gray).into(ivAvatar)
                    false -> load(sender.profileUrl).into(ivAvatar)
                }
            }
        }
    }

}
