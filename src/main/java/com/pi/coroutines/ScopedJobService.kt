/*
 * Gives job services a main-thread coroutine scope with a fresh Job per started job, cancelled
 * when the system stops the job.
 */
package com.pi.coroutines

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * An abstract job service that provides it's own coroutine scope
 */
abstract class ScopedJobService : JobService(), CoroutineScope {
    protected lateinit var job: Job

    override fun onStartJob(params: JobParameters): Boolean {
        job = Job()
        // False tells the system no work is still running for this job.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job.cancel()
        return false
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
