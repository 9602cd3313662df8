/*
 * Checks what HeartbeatManager sends to the stub panel, keyed by the stored activation code. Each
 * beat carries the current screen name. The channel the player opens is reported. Only one beat is
 * sent per interval, however many times start is called.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ActivationStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    @Before fun setUp() = TestHost.start()

    // A code of its own, so that other tests' reports don't mix in.
    private fun logInAs(code: String) {
        TestHost.logIn()
        // commit writes synchronously, so the code is stored before any beat reads it.
        TestHost.context.getSharedPreferences("RBN_IPTV", Context.MODE_PRIVATE).edit()
            .putString("activation_code", code).commit()
    }

    /**
     * Copies the beats recorded for the code, or gives an empty list when none arrived.
     */
    private fun beats(code: String) = ActivationStub.heartbeats[code].orEmpty().toList()

    @Test fun heartbeatAndWatchingReachThePanel() {
        // nanoTime makes the code unique to this run.
        val code = "HB${System.nanoTime()}"
        logInAs(code)
        TestHost.launch(DashboardActivity::class.java)
        assertTrue(TestHost.waitFor { beats(code) == listOf("Dashboard") })

        // The phone player reports the channel, then hands the stream to VLC.
        val player = TestHost.launch(PlayerActivity::class.java, Intent(TestHost.context, PlayerActivity::class.java)
            .putExtra("url", "http://iptv-server.example:8880/live/demo/demo123/101.ts").putExtra("name", "RBN News 24"))
        assertEquals("org.videolan.vlc", shadowOf(player).nextStartedActivity.`package`)
        assertTrue(TestHost.waitFor { ActivationStub.channels[code]?.toList() == listOf("RBN News 24") })
    }

    @Test fun oneHeartbeatPerIntervalHoweverOftenStartIsCalled() {
        val code = "HB${System.nanoTime()}"
        logInAs(code)
        // Extra start calls, before and after the first beat, must not add schedules.
        repeat(3) { HeartbeatManager.start(TestHost.context) }
        HeartbeatManager.updateScreen("Movies")
        assertTrue(TestHost.waitFor { beats(code).isNotEmpty() })
        repeat(3) { HeartbeatManager.start(TestHost.context) }

        // One interval on the clock, then real time for the requests to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatManager.INTERVAL_MS))
        assertTrue(TestHost.waitFor(step = Duration.ZERO) { beats(code).size >= 2 })
        // Leaves time for a duplicate beat to arrive, which would make the list longer than two.
        Thread.sleep(500)
        assertEquals(listOf("Movies", "Movies"), beats(code))
    }
}
