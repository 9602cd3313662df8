package com.norlevio.rbn_iptv

import org.junit.Assert.assertEquals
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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return shadowOf(intro).nextStartedActivity?.component?.className
    }

    @Test fun newDeviceGoesToActivation() {
        assertEquals(ActivationActivity::class.java.name, routeAfterIntro())
    }

    @Test fun loggedInDeviceGoesToDashboard() {
        TestHost.logIn()
        assertEquals(DashboardActivity::class.java.name, routeAfterIntro())
    }
}
