/*
 * Provides a base RecyclerView adapter for lists of Sendbird users that also supplies sticky
 * letter headers. setData diffs the new list against the current one by userId and applies the
 * changes. Subclasses define the row layout and binding through ContactViewHolder. Header ids and
 * header text both come from getHeaderCharacter, so rows whose nicknames start with the same
 * letter share one header label.
 */
package com.pi.revolution.ui.common.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter
import com.pi.general.SimpleDiffUtil
import com.pi.revolution.R
import com.sendbird.android.User
import java.lang.ref.WeakReference

abstract class AbstractContactsAdapter(context: Context) :
    RecyclerView.Adapter<AbstractContactsAdapter.ContactViewHolder>(),
    StickyHeaderAdapter<AbstractContactsAdapter.HeaderViewHolder> {

    protected val items = mutableListOf<User>()

    /**
     * Held weakly; both view holder types inflate through it and assert that it is still alive.
     */
    private val context = WeakReference(context)

    fun setData(newContacts: List<User>) {
        SimpleDiffUtil.Builder<User>()
            .setNewItems(newContacts)
            .setOldItems(items)
            .setIdField { item -> item.userId }
            .build()
            .calculateDiff()
            .also {
                // The old list is replaced only after the diff has been calculated against it, and
                // before dispatch, so the item count matches the new list when RecyclerView
                // applies the updates.
                items.clear()
                items.addAll(newContacts)
            }
            .dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bindViewHolder(position)
    }

    /**
     * Uses the character code as the id: "alice" becomes 'A', id 65, while "2pac" and an empty
     * nickname both become '#', id 35.
     */
    override fun getHeaderId(position: Int) = getHeaderCharacter(items[position].nickname.toUpperCase()).code.toLong()

    override fun onBindHeaderViewHolder(viewholder: HeaderViewHolder?, position: Int) {
        viewholder?.bindViewHolder(items[position])
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup) = HeaderViewHolder(parent)

    abstract inner class ContactViewHolder(parent: ViewGroup, @LayoutRes layout: Int)
        : RecyclerView.ViewHolder(
        LayoutInflater.from(context.get()!!).inflate(
            layout,
            parent,
            false
        )
    ) {

        abstract fun bindViewHolder(position: Int)
    }

    inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(context.get()!!).inflate(
            R.layout.item_letter_header,
            parent,
            false
        )) {

        fun bindViewHolder(contact: User) {
            val headerCharacter = getHeaderCharacter(contact.nickname.toUpperCase())

            itemView.findViewById<AppCompatTextView>(R.id.tvHeader).text = headerCharacter.toString()
        }
    }

    // First character of the name, or '#' when it is missing or not a letter
    private fun getHeaderCharacter(name: String): Char = name.firstOrNull().let {
        if (it != null && it.isLetter()) {
            it
        } else { '#' }
    }
}
