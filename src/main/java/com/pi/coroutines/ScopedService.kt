/*
 * Gives services a main-thread coroutine scope whose Job is created in onCreate and cancelled in
 * onDestroy, after the superclass call.
 */
package com.pi.coroutines

import android.app.Service
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * An abstract background service that provides it's own coroutine scope
 */
abstract class ScopedService : Service(), CoroutineScope {
    protected lateinit var job: Job

    override fun onCreate() {
        super.onCreate()
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Launching before onCreate throws, as job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
