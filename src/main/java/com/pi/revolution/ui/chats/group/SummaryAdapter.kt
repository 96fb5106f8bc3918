/*
 * Binds Contact models into item_contact rows that show a name and a photo, with no click handling
 * or selection state.
 */
package com.pi.revolution.ui.chats.group

import android.content.Context
import android.view.ViewGroup
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.core.models.Contact
import com.pi.revolution.ui.common.recyclerview.BaseAdapter
import kotlinx.android.synthetic.main.item_contact.view.*

class SummaryAdapter(context: Context) : BaseAdapter<Contact>(context, R.layout.item_contact) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return ContactViewHolder(parent)
    }

    inner class ContactViewHolder(parent: ViewGroup) : ViewHolder<Contact>(parent) {

        /**
         * BaseAdapter passes the Contact itself rather than a position, so no index lookup happens
         * here.
         */
        override fun bindViewHolder(model: Contact) {
            itemView.tvName.text = model.name
            GlideApp.with(itemView)
                .load(model.photo)
                .into(itemView.ivIcon)
        }
    }
}
