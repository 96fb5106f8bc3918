/*
 * Keeps the user's group channels in memory, together with a filtered list that a list adapter
 * reads by position. Building the object starts loading the first page and registers a channel
 * handler. A finished load, a received message and a join each change items, then rebuild
 * filteredItems through setFilterQuery and report positions in filteredItems to the
 * OnChangedListener. getFilteredChanges switches the search and returns a DiffUtil result
 * comparing the old and new filtered lists. A listener that is set after the load result arrives
 * misses its onDataSetChanged call.
 */
package com.pi.revolution.ui.chats

import androidx.recyclerview.widget.DiffUtil
import com.pi.general.SimpleDiffUtil
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User

class ChatsDataSource(val query: String?) {

    //region public interface

    private var onChangeListener: OnChangedListener? = null

    private var channelListQuery: GroupChannelListQuery = GroupChannel.createMyGroupChannelListQuery()
    /**
     * Unfiltered cache of channels, in load order until a received message re-sorts it.
     */
    private var items: ArrayList<GroupChannel> = ArrayList()
    /**
     * With no search this is the same list object as items, not a copy, so any change to items
     * shows up here at once.
     */
    private var filteredItems: ArrayList<GroupChannel> = ArrayList()
    private var filterQuery: String? = query

    // Keeps the cached channels in sync with incoming messages and joins
    private val channelHandler = object : SendBird.ChannelHandler() {
        override fun onMessageReceived(baseChannel: BaseChannel?, baseMessage: BaseMessage?) {
            // Matches by url; for a channel not cached yet this is null, so both indexes below are
            // -1.
            val groupChannel = items.firstOrNull { it.url == baseChannel?.url }
            val indexOfChannel = items.indexOf(groupChannel)
            // Must be read before items changes, because with no search filteredItems is items
            // itself.
            val fromPosition = filteredItems.indexOf(groupChannel)

            // A channel not loaded yet (beyond the first page) is added.
            if (indexOfChannel == -1) items.add(baseChannel as GroupChannel) else items[indexOfChannel] = baseChannel as GroupChannel
            // Newest last message first, channels without messages last.
            items.sortByDescending { it.lastMessage?.createdAt }
            setFilterQuery(filterQuery)

            // Both positions are indexes into filteredItems, which the adapter reads.
            val toPosition = filteredItems.indexOf(baseChannel)
            // Example: a channel at filtered position 3 gets a message and sorts to the top, so
            // the adapter is told it moved from 3 to 0; a new channel that the search hides sends
            // nothing.
            if (fromPosition == -1) {
                if (toPosition != -1) onChangeListener?.onItemInserted(toPosition)
            } else {
                // Sent even when the channel keeps its place, as a move from p to p.
                onChangeListener?.onItemMoved(fromPosition, toPosition)
            }
        }

        override fun onUserJoined(groupChannel: GroupChannel?, user: User?) {
            addChannel(groupChannel)
        }
    }

    init {
        channelListQuery = GroupChannel.createMyGroupChannelListQuery()

        // load channels
        channelListQuery.next( object : GroupChannelListQuery.GroupChannelListQueryResultHandler {
            override fun onResult(list: List<GroupChannel>?, e: SendBirdException?) {
                // On an error the list is null, and nothing is loaded or reported.
                if (list == null) return
                // A channel that a message or a join added before loading ended is not doubled.
                items.removeAll(list)
                // Loaded channels go after any already added by the handler and are not sorted
                // here.
                items.addAll(list)

                // Re-filter with the latest search so filteredItems includes the channels just loaded.
                setFilterQuery(filterQuery)

                if (onChangeListener != null) {
                    onChangeListener?.onDataSetChanged()
                }
            }
        })

        // add channel handler
        SendBird.addChannelHandler(HANDLER_ID_CHANNEL, channelHandler)
    }

    fun getItem(position: Int): GroupChannel {
        return filteredItems[position]
    }

    fun getItemId(position: Int): Long {
        // The id comes from the channel object's hashCode.
        return filteredItems[position].hashCode().toLong()
    }

    fun itemCount(): Int {
        return filteredItems.size
    }

    fun setOnChangeListener(onChangeListener: OnChangedListener?) {
        this.onChangeListener = onChangeListener
    }

    /**
     * Example: "ann" keeps a channel named "Planning", or one with a member nicknamed "Joanna",
     * because both checks ignore case.
     */
    fun setFilterQuery(filterQuery: String?) {
        this.filterQuery = filterQuery
        filteredItems = if ( filterQuery == null || filterQuery.isBlank() ) {
            items
        } else {
            val groupChannels = ArrayList<GroupChannel>()
            items.forEach {
                val containsUser = it.members.any { user -> user.nickname.contains(filterQuery, true) }
                if ( it.name.contains(filterQuery, true) || containsUser ) {
                    groupChannels += it
                }
            }
            // A non-blank search always produces a new list, so a list read earlier keeps its old
            // contents.
            ArrayList(groupChannels)
        }
    }

    fun getFilteredChanges(filterQuery: String?): DiffUtil.DiffResult {
        // Keeps the old reference. setFilterQuery replaces filteredItems rather than changing it,
        // so this still holds the previous result.
        val originalFilteredItems = filteredItems

        setFilterQuery(filterQuery)

        val diffUtil = SimpleDiffUtil.Builder<GroupChannel>()
            .setOldItems(originalFilteredItems)
            .setNewItems(filteredItems)
            .setIdField {
                // The url is the key, so the same channel in both lists counts as one item.
                return@setIdField it?.url
            }.build()
        return diffUtil.calculateDiff()
    }

    //endregion

    //region private methods

    private fun addChannel(groupChannel: GroupChannel?) {
        // Skips a channel already cached, so repeated joins add it only once.
        if (!items.contains(groupChannel)) {
            // Throws if the join event came without a channel; the new channel goes at the end,
            // unsorted.
            items.add(groupChannel!!)
            setFilterQuery(filterQuery)
            val position = filteredItems.indexOf(groupChannel)
            if (position != -1) onChangeListener?.onItemInserted(position)
        }
    }

    //endregion

    //region companion object

    companion object {
        /**
         * Key under which channelHandler is registered with SendBird.
         */
        private const val HANDLER_ID_CHANNEL = "handler.channels"
    }

    //endregion

    //region interface

    interface OnChangedListener {
        /**
         * Of these callbacks, this class only calls onDataSetChanged, onItemInserted and
         * onItemMoved.
         */
        fun onDataSetChanged()
        fun onItemInserted(position: Int)
        fun onItemRemoved(position: Int)
        fun onItemChanged(position: Int)
        fun onItemRangeChanged(positionStart: Int, itemCount: Int)
        fun onItemRangeInserted(positionStart: Int, itemCount: Int)
        fun onItemRangeRemoved(positionStart: Int, itemCount: Int)
        fun onItemMoved(fromPosition: Int, toPosition: Int)
    }

    //endregion

}
