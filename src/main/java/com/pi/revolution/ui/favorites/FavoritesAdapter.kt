/*
 * Lists favorite users in swipeable rows, with at most one row open at a time. setData diffs the
 * list by userId and replaces items. Tapping a row's surface opens a chat, and its delete button
 * removes the user locally before asking the fragment to unfavorite. Fragment callbacks go through
 * a weak reference and are skipped once the fragment is collected, but creating a holder needs the
 * fragment alive.
 */
package com.pi.revolution.ui.favorites

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.signature.ObjectKey
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.daimajia.swipe.util.Attributes
import com.pi.general.SimpleDiffUtil
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.sendbird.android.User
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference

class FavoritesAdapter(fragment: FavoritesFragment, favourites: ArrayList<User>) : RecyclerSwipeAdapter<FavoritesAdapter.FavoriteViewHolder>() {
    private val fragment = WeakReference(fragment)
    /**
     * Holds the same ArrayList the caller passed in, so setData and deletes also change that list.
     */
    private val items = favourites

    init {
        mode = Attributes.Mode.Single
    }

    fun setData(newContacts: List<User>) {
        val diffResult = SimpleDiffUtil.Builder<User>()
            .setNewItems(newContacts)
            .setOldItems(items)
            .setIdField { user -> user.userId }
            .build()
            .calculateDiff()

        // The diff is computed from the old contents before they are replaced and dispatched only
        // after. That way getItemCount already returns the new size when RecyclerView applies the
        // changes.
        items.clear()
        items.addAll(newContacts)

        diffResult.dispatchUpdatesTo(this)
    }


    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.bindViewHolder(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FavoriteViewHolder(parent)

    override fun getSwipeLayoutResourceId(position: Int): Int {
        // Every row's SwipeLayout has this same id.
        return R.id.swipe
    }

    /**
     * Inflates with the fragment's context, so the fragment must still exist when a holder is
     * created.
     */
    inner class FavoriteViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(fragment.get()!!.requireContext()).inflate(R.layout.item_favorite, parent, false)) {
        fun bindViewHolder(position: Int) {
            val favorite = items[position]
            itemView.findViewById<AppCompatTextView>(R.id.tvName).text = favorite.nickname
            GlideApp.with(itemView)
                .load(if (!favorite.profileUrl.isNullOrBlank()) favorite.profileUrl else R.drawable.placeholder_contact)
                .placeholder(R.drawable.placeholder_contact)
                .signature(ObjectKey(favorite.userId))
                .into(itemView.findViewById<CircleImageView>(R.id.ivIcon))

            val swipe = itemView.findViewById<SwipeLayout>(R.id.swipe)
            swipe.surfaceView.setOnClickListener{
                fragment.get()?.openChat(favorite)
            }
            itemView.findViewById<AppCompatImageView>(R.id.bDelete).setOnClickListener {
                // Read at click time: diff updates shift rows without rebinding them.
                val currentPosition = adapterPosition
                items.removeAt(currentPosition)
                notifyItemRemoved(currentPosition)
                // Rebinds the rows below with their shifted positions.
                notifyItemRangeChanged(currentPosition, items.size)
                // The row is already gone from items and the screen when unfavorite runs, so the
                // list updates without waiting for the fragment.
                fragment.get()?.unfavorite(favorite)
            }
        }
    }
}
