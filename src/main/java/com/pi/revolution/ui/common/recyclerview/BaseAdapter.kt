/*
 * Supplies a generic RecyclerView adapter whose subclasses only provide a ViewHolder that binds
 * one item of type T; every row inflates the same cellLayoutRes.
 */
package com.pi.revolution.ui.common.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

abstract class BaseAdapter<T>(context: Context, private val cellLayoutRes: Int)
    : RecyclerView.Adapter<BaseAdapter<T>.ViewHolder<T>>() {

    protected val context = WeakReference(context)
    protected val items = ArrayList<T>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bindViewHolder(items[position])
    }

    /**
     * Copies the elements into items, so later changes to the caller's list don't affect the
     * adapter, and redraws all rows.
     */
    fun set(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    abstract inner class ViewHolder<T>(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(context.get()!!).inflate(cellLayoutRes, parent, false)) {
        abstract fun bindViewHolder(model: T)
    }
}
