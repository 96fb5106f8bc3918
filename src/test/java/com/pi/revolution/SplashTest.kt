/*
 * Checks where SplashActivity sends the user, given the stored profile. Each call builds a new
 * splash, advances the main looper clock 2 s and reads the activity it started. The profile grows
 * between calls: without accepted terms the route is the terms screen, with terms but no token it
 * is registration, signed in but locked it is Welcome, and unlocked it is Landing.
 */
package com.pi.revolution

import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.ui.onboarding.RegistrationActivity
import com.pi.revolution.ui.onboarding.WelcomeActivity
import com.pi.revolution.ui.splash.SplashActivity
import com.pi.revolution.ui.termsandconditions.TermsAndConditionsActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTest() {

    private fun routeAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the looper clock two seconds, which has to cover the splash delay before the
        // next screen is started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun routesByTermsTokenAndUnlock() {
        assertEquals(TermsAndConditionsActivity::class.java.name, routeAfterSplash())
        userProfile.hasAcceptedTermsAndConditions = true
        assertEquals(RegistrationActivity::class.java.name, routeAfterSplash())
        signIn("+14155550100", unlocked = false)
        assertEquals(WelcomeActivity::class.java.name, routeAfterSplash())
        signIn("+14155550101")
        assertEquals(LandingActivity::class.java.name, routeAfterSplash())
    }
}
