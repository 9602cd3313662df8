/*
 * Runs ActivationActivity under Robolectric against the stub servers. The screen shows and stores
 * an eight-character code and keeps polling until the code is registered through a plain HTTP
 * call. It then either logs in and opens the dashboard or, for an expired account, shows a message
 * and stays.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Before fun setUp() = TestHost.start()

    /**
     * A getter, so each read opens the same preferences file the app writes to.
     */
    private val prefs get() = TestHost.context.getSharedPreferences("RBN_IPTV", Context.MODE_PRIVATE)

    private fun ActivationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // The operator's register call on the activation panel.
    private fun register(code: String, user: String) =
        URL("http://iptv-server.example:8880/activation/register.php?code=$code&username=$user").readText()

    @Test fun registeredCodeLogsInAndOpensDashboard() {
        val act = TestHost.launch(ActivationActivity::class.java)
        val code = act.text(R.id.txtCode)
        assertEquals(8, code.length)
        assertEquals(code, prefs.getString("activation_code", null))
        // The first poll answers before any registration has been made.
        assertTrue(TestHost.waitFor { "not registered" in act.text(R.id.txtStatus) })

        register(code, "demo")
        // The dashboard is started by polling, not by the register call, so the test waits for a
        // started activity.
        assertTrue(TestHost.waitFor { shadowOf(act).peekNextStartedActivity() != null })
        assertEquals(DashboardActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertTrue(act.isFinishing)
        // What IntroActivity reads on the next start.
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertEquals("demo", prefs.getString("user", null))
        // Only the code and the username are sent above, yet demo123 is expected as the stored
        // password.
        assertEquals("demo123", prefs.getString("pass", null))
        assertEquals(code, prefs.getString("activation_code", null))
    }

    @Test fun unregisteredOrInactiveCodeKeepsWaiting() {
        val act = TestHost.launch(ActivationActivity::class.java)
        val code = act.text(R.id.txtCode)
        assertTrue(TestHost.waitFor { "not registered" in act.text(R.id.txtStatus) })
        // Asked again after the countdown.
        assertTrue(TestHost.waitFor { act.text(R.id.txtTimer).startsWith("Next check in") })
        // Seeing Checking… between two countdowns shows that a second poll ran.
        assertTrue(TestHost.waitFor { act.text(R.id.txtTimer) == "Checking…" })
        assertTrue(TestHost.waitFor { act.text(R.id.txtTimer).startsWith("Next check in") })

        // A code bound to an expired account is answered but does not log in.
        register(code, "expired")
        assertTrue(TestHost.waitFor { act.text(R.id.txtStatus) == "Account Expired" })
        // Null means that nothing was started.
        assertNull(shadowOf(act).nextStartedActivity)
        assertFalse(act.isFinishing)
        assertFalse(prefs.getBoolean("is_logged_in", false))

        // The same code on the next start.
        act.finish()
        // The relaunched screen must show the code kept in preferences, not a new one.
        assertEquals(code, TestHost.launch(ActivationActivity::class.java).text(R.id.txtCode))
    }
}
