/*
 * Contact list adapter that shows a checkbox on each row and records which users were tapped. The
 * selection lives in the adapter rather than in the row views, so getSelected can report it to the
 * picker fragment.
 */
package com.pi.revolution.ui.chats.group

import android.content.Context
import android.view.ViewGroup
import com.bumptech.glide.signature.ObjectKey
import com.pi.general.show
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.ui.common.recyclerview.AbstractContactsAdapter
import com.sendbird.android.User
import kotlinx.android.synthetic.main.item_contact_select.view.*

class SelectContactsAdapter(context: Context) : AbstractContactsAdapter(context) {
    // Membership depends on User's equals and hashCode, and tapping the same user again removes
    // it, so the set never holds duplicates.
    private val selected = HashSet<User>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return SelectContactViewHolder(parent)
    }

    // Returns a new list, so later taps do not change a list already handed to the activity.
    fun getSelected() = selected.toList()

    inner class SelectContactViewHolder(parent: ViewGroup) :
        AbstractContactsAdapter.ContactViewHolder(parent, R.layout.item_contact_select) {
        override fun bindViewHolder(position: Int) {
            val model = items[position]
            GlideApp.with(itemView)
                .load(model.profileUrl?.takeUnless { it.isBlank() } ?: R.drawable.placeholder_contact)
                .placeholder(R.drawable.placeholder_contact)
                .signature(ObjectKey(model.userId))
                .into(itemView.ivIcon)

            itemView.tvName.text = model.nickname
            itemView.cbSelect.show()
            // Rebinding restores the checkbox from the set, because a recycled row would otherwise
            // keep the previous row's checked state.
            itemView.cbSelect.isChecked = selected.contains(model)

            itemView.setOnClickListener {
                if (selected.contains(model)) {
                    selected.remove(model)
                    itemView.cbSelect.isChecked = false
                } else {
                    selected.add(model)
                    itemView.cbSelect.isChecked = true
                }
            }
        }
    }
}
