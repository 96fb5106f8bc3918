/*
 * Base fragment typed to its host activity that sets the action bar title and Up arrow on each
 * resume unless disabled, and can suppress its own transition animations.
 */
package com.pi.revolution.ui

import android.view.animation.Animation
import com.pi.revolution.utils.ScopedFragment

abstract class AbstractBaseFragment<A : AbstractBaseActivity> : ScopedFragment() {
    var displayHomeAsUpEnabled = true
    var disableActionBarOverride = false
    var disableFragmentAnimations = false

    protected abstract val fragmentTitle: String

    /**
     * Null while the fragment is not attached to an activity.
     */
    val parentActivity: A?
        get() = activity as A?

    override fun onResume() {
        super.onResume()
        // The setting is reapplied on every resume, so returning from the back stack restores this
        // fragment's title.
        if (!disableActionBarOverride) {
            parentActivity?.supportActionBar?.title = fragmentTitle
            parentActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled)
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (disableFragmentAnimations) {
            // A zero-length animation skips the fragment transition
            val dummy = object : Animation() {}
            dummy.duration = 0
            return dummy
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }
}
