/*
 * Ties a service's coroutines to its lifetime: onCreate makes a fresh Job, launches run on
 * Dispatchers.Default under it, and onDestroy cancels it and every child.
 */
package com.pi.revolution.services

import android.app.Service

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedService: Service(), CoroutineScope {

    protected lateinit var job: Job

    /**
     * Reading this before onCreate throws, because job is not yet initialized.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default

    override fun onCreate() {
        super.onCreate()
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
