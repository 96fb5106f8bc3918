package com.pi.general

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.SearchView

/**
 * Reports the query once typing has paused for DELAY_MILLIS, and at once on submit, after which
 * the search view gives up the focus (and the keyboard).
 */
class DelayedQueryTextListener(
    private val searchView: SearchView?,
    private val onQueryChange: (String) -> Unit
) : SearchView.OnQueryTextListener {

    private val handler = Handler(Looper.getMainLooper())
    private var pendingQuery = ""
    private val reportQuery = Runnable { onQueryChange(pendingQuery) }

    override fun onQueryTextChange(newText: String?): Boolean {
        handler.removeCallbacks(reportQuery)
        pendingQuery = newText.orEmpty()
        handler.postDelayed(reportQuery, DELAY_MILLIS)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        handler.removeCallbacks(reportQuery)
        onQueryChange(query.orEmpty())
        searchView?.clearFocus()
        return true
    }

    companion object {
        const val DELAY_MILLIS = 400L
    }
}
