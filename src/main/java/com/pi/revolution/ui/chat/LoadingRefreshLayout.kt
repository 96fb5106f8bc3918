/*
 * Turns a SwipeRefreshLayout into a loading indicator only: pulling is disabled, and the spinner
 * follows a ChatDataSource's loading start and finish callbacks. setDataSource attaches the
 * listener, and onDestroy detaches it by setting null.
 */
package com.pi.revolution.ui.chat

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pi.revolution.R

class LoadingRefreshLayout : SwipeRefreshLayout {

    private var dataSource: ChatDataSource? = null
    /**
     * A single instance is kept in a field so the same object that is set can later be cleared.
     */
    private val onLoadingListener = object : ChatDataSource.OnLoadingListener {
        override fun onLoadingStarted() {
            isRefreshing = true
        }

        override fun onLoadingFinished() {
            isRefreshing = false
        }
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Does nothing if setDataSource was never called.
     */
    fun onDestroy() {
        dataSource?.run { setOnLoadingListener(null) }
    }

    fun setDataSource(dataSource: ChatDataSource) {
        dataSource.setOnLoadingListener(onLoadingListener)
        this.dataSource = dataSource
    }

    private fun init() {

        // Disable swiping
        isEnabled = false

        // Set color to indicator
        setColorSchemeResources(R.color.main_blue)
    }
}
