/*
 * Binds each contact row: avatar, name, and a checkbox that mirrors whether the contact's userId
 * is in userProfile.favorites. Checking or unchecking it calls favorite or unfavorite on the
 * fragment, and tapping the row opens a chat. All three callbacks go through a weak reference and
 * are skipped once the fragment is gone.
 */
package com.pi.revolution.ui.contacts

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.signature.ObjectKey
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.core.persistance.UserProfile
import com.pi.revolution.ui.common.recyclerview.AbstractContactsAdapter
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference

class ContactsAdapter(fragment: ContactsFragment, private val userProfile: UserProfile) : AbstractContactsAdapter(fragment.requireContext()) {
    /**
     * Weak, so the adapter does not keep the fragment alive; get() returning null turns each
     * callback into a no-op.
     */
    private val fragment = WeakReference(fragment)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =  ContactViewHolder(parent)

    inner class ContactViewHolder(parent: ViewGroup) : AbstractContactsAdapter.ContactViewHolder(parent, R.layout.item_contact){
        override fun bindViewHolder(position: Int) {
            val contact = items[position]
            // Falls back to the placeholder drawable when profileUrl is null or blank, and the
            // userId signature keeps each user's image in its own cache entry.
            GlideApp.with(itemView)
                .load(if (!contact.profileUrl.isNullOrBlank()) contact.profileUrl else R.drawable.placeholder_contact)
                .placeholder(R.drawable.placeholder_contact)
                .signature(ObjectKey(contact.userId))
                .into(itemView.findViewById<CircleImageView>(R.id.ivIcon))


            // A null nickname shows the userId instead.
            itemView.findViewById<AppCompatTextView>(R.id.tvName).text = contact.nickname ?: contact.userId
            // Drop the listener of a recycled row so restoring the state does not touch the previous contact
            itemView.findViewById<AppCompatCheckBox>(R.id.cbSelect).setOnCheckedChangeListener(null)
            itemView.findViewById<AppCompatCheckBox>(R.id.cbSelect).isChecked = userProfile.favorites.contains(contact.userId)
            // Attached only after isChecked is restored, so only a user's tap reaches favorite or
            // unfavorite, with the contact captured by this bind.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbSelect)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) fragment.get()?.favorite(contact)
                    else fragment.get()?.unfavorite(contact)
                }

            itemView.setOnClickListener { fragment.get()?.openChat(contact) }
        }

    }
}
