package com.pi.revolution.ui.chats

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.META_KEY_LAST_MESSAGE_FOR
import com.pi.revolution.ui.chat.ChatActivity
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import kotlinx.android.synthetic.main.item_chat.view.*

/**
 * Rows of the user's channels, taken from the ChatsDataSource that setDataSource gives.
 */
class ChatsAdapter(val chatsFragment: ChatsFragment) : RecyclerView.Adapter<ChatsAdapter.ChatViewHolder>() {

    private var dataSource: ChatsDataSource? = null

    init {
        setHasStableIds(true)
    }

    fun setDataSource(dataSource: ChatsDataSource) {
        this.dataSource?.setOnChangeListener(null)
        this.dataSource = dataSource
        dataSource.setOnChangeListener(ChatsAdapterListener(this))
        notifyDataSetChanged()
    }

    /**
     * Filters the source's channels by the query and animates the rows to the result.
     */
    fun filter(query: String?) {
        dataSource?.getFilteredChanges(query)?.dispatchUpdatesTo(this)
    }

    /**
     * Stops listening to the source, whose changes must no longer reach this adapter.
     */
    fun onDestroy() {
        dataSource?.setOnChangeListener(null)
    }

    override fun getItemCount() = dataSource?.itemCount() ?: 0

    override fun getItemId(position: Int) = dataSource?.getItemId(position) ?: RecyclerView.NO_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        dataSource?.let { holder.bind(it.getItem(position)) }
    }

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(channel: GroupChannel) {
            val currentUserId = SendBird.getCurrentUser()?.userId
            // A group shows its name; a chat of two shows the other member's nickname.
            itemView.tvTitle.text = if (channel.members.size > 2) {
                channel.name
            } else {
                channel.members.filter { it.userId != currentUserId }.joinToString(", ", transform = memberNickname)
            }
            // ChatDataSource keeps each member's last visible message text in the channel's metadata.
            itemView.tvLastMessage.text = channel.cachedMetaData[META_KEY_LAST_MESSAGE_FOR + currentUserId].orEmpty()
            itemView.setOnClickListener { ChatActivity.startInstance(itemView.context, channel) }
        }
    }
}
