package com.pi.general

import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs two lists: items are the same when their id fields are equal, and their contents are
 * the same when the items are equal.
 */
class SimpleDiffUtil<T> private constructor(
    private val oldItems: List<T>,
    private val newItems: List<T>,
    private val idField: (T) -> Any?
) : DiffUtil.Callback() {

    fun calculateDiff(): DiffUtil.DiffResult = DiffUtil.calculateDiff(this)

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        idField(oldItems[oldItemPosition]) == idField(newItems[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    /**
     * The lists are copied when set, so callers may change theirs afterwards.
     */
    class Builder<T> {
        private var oldItems: List<T> = emptyList()
        private var newItems: List<T> = emptyList()
        private var idField: (T) -> Any? = { it }

        fun setOldItems(items: List<T>) = apply { oldItems = ArrayList(items) }

        fun setNewItems(items: List<T>) = apply { newItems = ArrayList(items) }

        fun setIdField(idField: (T) -> Any?) = apply { this.idField = idField }

        fun build() = SimpleDiffUtil(oldItems, newItems, idField)
    }
}
