/*
 * Runs IntroActivity on the paused main looper and reads where it goes. A new device goes to
 * activation and a logged-in one to the dashboard. After back it goes nowhere and leaves nothing
 * scheduled.
 */
package com.norlevio.rbn_iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @Before fun setUp() {
        TestHost.start()
        TestHost.pauseFrames(true)
    }

    private fun routeAfterIntro(): String? {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Five seconds of virtual time let the intro's delayed start run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return shadowOf(intro).nextStartedActivity?.component?.className
    }

    @Test fun newDeviceGoesToActivation() {
        assertEquals(ActivationActivity::class.java.name, routeAfterIntro())
    }

    @Test fun backDuringTheIntroLeavesForGood() {
        val c = Robolectric.buildActivity(IntroActivity::class.java).setup()
        c.get().onBackPressed()
        c.pause().stop().destroy()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // Twice the wait used above, so a start still pending would have fired by now.
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(c.get()).nextStartedActivity)
        // Nothing of the intro is left to run: no pulse, no looping animation.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test fun loggedInDeviceGoesToDashboard() {
        TestHost.logIn()
        assertEquals(DashboardActivity::class.java.name, routeAfterIntro())
    }
}
