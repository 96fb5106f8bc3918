/*
 * Gives activities a main-thread coroutine scope whose Job lives from onCreate to onDestroy,
 * cancelling launched coroutines on destroy.
 */
package com.pi.coroutines

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * An abstract activity that provides it's own coroutine scope
 */
abstract class ScopedActivity : AppCompatActivity(), CoroutineScope {
    protected lateinit var job: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * Built on each read; touching it before onCreate throws because job is still unset.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
