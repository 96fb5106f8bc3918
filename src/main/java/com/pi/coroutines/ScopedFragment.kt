package com.pi.coroutines

import androidx.fragment.app.Fragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedFragment : Fragment(), CoroutineScope {
    protected lateinit var job: Job

    override fun onResume() {
        super.onResume()
        // A fresh job on every resume, since a cancelled job cannot be restarted; onPause cancels
        // it.
        job = Job()
    }

    override fun onPause() {
        job.cancel()
        super.onPause()
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
