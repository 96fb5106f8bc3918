/*
 * Gives each subclass activity a transparent status bar over a window background taken from
 * bg_app_background, all set in onCreate before the base class runs.
 */
package com.pi.revolution.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import com.pi.revolution.R

abstract class GradientStatusBarActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this flag the window does not draw the status bar background, so the color set
        // below would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val gradientDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.bg_app_background, null)
        window.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
        window.setBackgroundDrawable(gradientDrawable)
        super.onCreate(savedInstanceState)
    }
}
