/*
 * Stand-in for AndroidSwipeLayout's adapters.RecyclerSwipeAdapter (library not served): a
 * RecyclerView.Adapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId); a bound row
 * starts closed, and in Mode.Single opening one row closes the one open before.
 */
package com.daimajia.swipe.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.List;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Attributes.Mode mode = Attributes.Mode.Multiple;
    private SwipeLayout opened;

    public abstract int getSwipeLayoutResourceId(int position);

    public Attributes.Mode getMode() {
        return mode;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        SwipeLayout swipe = holder.itemView.findViewById(getSwipeLayoutResourceId(position));
        if (swipe == null) return;
        swipe.close(false);
        swipe.setOnOpenListener(() -> {
            if (mode == Attributes.Mode.Single && opened != null && opened != swipe) opened.close(true);
            opened = swipe;
        });
    }
}
