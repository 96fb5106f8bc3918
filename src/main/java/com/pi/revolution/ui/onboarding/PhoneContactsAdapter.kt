/*
 * Shows contacts as checkbox rows in a RecyclerView and reports which ones are still checked. Each
 * row's checkbox writes its state straight into the shared ContactInvite object, so
 * getInvitePhoneNumbers reads the user's choices from the same list without separate tracking.
 */
package com.pi.revolution.ui.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.pi.revolution.R

class PhoneContactsAdapter(private val contacts: List<ContactInvite>)
    : RecyclerView.Adapter<PhoneContactsAdapter.ViewHolder>() {

    override fun getItemCount() = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(contacts[position])
    }

    fun getInvitePhoneNumbers(): List<String> {
        // Keeps list order; contacts never scrolled into view keep the invite value they were
        // created with.
        return contacts.filter { it.invite }.map { it.phoneNumber }
    }

    inner class ViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_invite_contact, parent, false)) {

        fun bindView(contact: ContactInvite) {
            // The old listener is cleared first because a recycled row still carries the previous
            // contact's listener, and setting isChecked would otherwise write into that contact.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbInviteContact).setOnCheckedChangeListener(null)
            itemView.findViewById<AppCompatCheckBox>(R.id.cbInviteContact).text = "${contact.name} ${contact.phoneNumber}"
            itemView.findViewById<AppCompatCheckBox>(R.id.cbInviteContact).isChecked = contact.invite
            // The row only updates this one contact; the adapter is not notified.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbInviteContact).setOnCheckedChangeListener {
                _, isChecked -> contact.invite = isChecked
            }
        }
    }

}
