package com.pi.revolution

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pi.revolution.stubs.AccountServer
import com.pi.revolution.ui.splash.SplashActivity
import java.util.concurrent.TimeUnit
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start example, not a test (surefire leaves it out; README: mvn test -Dtest=StartApp): Robolectric
 * is the app's host here. It starts the stand-in account server, points the app at it, launches the
 * launcher activity, lets the 2 s splash pass and prints the screen that is then shown with its texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            System.setProperty("revolution.baseUrl", AccountServer.start(0).baseUrl())
        }
    }

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
