/*
 * Stand-in for ca.barrenechea header-decor's StickyHeaderAdapter (library not served): the adapter
 * side of StickyHeaderDecoration. Rows with the same header id share one header.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);
}
