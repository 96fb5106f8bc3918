/*
 * Base Fragment whose coroutines run on the main dispatcher under a Job that follows the
 * fragment's create/destroy lifecycle.
 */
package com.pi.revolution.utils

import android.os.Bundle

import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import kotlin.coroutines.CoroutineContext

abstract class ScopedFragment : Fragment(), CoroutineScope {
    protected lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Job is created here, so reading coroutineContext before onCreate fails on the
        // lateinit field.
        job = Job()
    }

    override fun onDestroy() {
        // Cancelling the Job stops every coroutine launched in this scope before the fragment goes
        // away.
        job.cancel()
        super.onDestroy()
    }
}
