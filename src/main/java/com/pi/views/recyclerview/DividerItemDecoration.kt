package com.pi.views.recyclerview

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration as RecyclerViewDividerItemDecoration

/**
 * A divider between the rows of a vertical list, drawn with the theme's listDivider.
 */
class DividerItemDecoration(context: Context) :
    RecyclerViewDividerItemDecoration(context, RecyclerViewDividerItemDecoration.VERTICAL)
