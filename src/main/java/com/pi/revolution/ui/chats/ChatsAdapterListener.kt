/*
 * Relays each ChatsDataSource.OnChangedListener callback to the matching notify method on
 * ChatsAdapter, passing positions and counts through unchanged. Each notify call is wrapped in a
 * coroutine launched from the adapter's chatsFragment scope, so the adapter is updated inside that
 * scope instead of directly in the callback.
 */
package com.pi.revolution.ui.chats

import kotlinx.coroutines.launch

/**
 * Forwards data-source changes to the adapter.
 */
class ChatsAdapterListener(private val adapter: ChatsAdapter) : ChatsDataSource.OnChangedListener {

    override fun onDataSetChanged() {
        // The callback returns once the coroutine is launched; if the fragment scope is already
        // cancelled, the launched block never runs and the change is not forwarded.
        adapter.chatsFragment.launch {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onItemChanged(position: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemChanged(position)
        }
    }

    override fun onItemInserted(position: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemInserted(position)
        }
    }

    /**
     * Both positions are forwarded as given, with no bounds check against the adapter's item count
     * here.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemRangeChanged(positionStart, itemCount)
        }
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemRangeInserted(positionStart, itemCount)
        }
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemRangeRemoved(positionStart, itemCount)
        }
    }

    override fun onItemRemoved(position: Int) {
        adapter.chatsFragment.launch {
            adapter.notifyItemRemoved(position)
        }
    }
}
