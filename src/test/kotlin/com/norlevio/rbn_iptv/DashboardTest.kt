/*
 * Checks the dashboard against the stub panel. It shows the user, and the expiry taken from demo's
 * exp_date. Its four buttons start the TV or phone screens, depending on the mode TestHost.start
 * was given. A refused login leaves the expiry empty. Logout from the account dialog clears the
 * login state and the loaded channels and returns to activation. The update published by
 * ActivationStub is held null during each test and restored afterwards.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ActivationStub
import stubs.PanelStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * JUnit builds a new instance for each test, so this holds the value from before setUp sets it
     * to null.
     */
    private val update = ActivationStub.update

    // No update published, so no update dialog comes between.
    @Before fun setUp() {
        TestHost.start()
        TestHost.logIn()
        ActivationStub.update = null
    }

    @After fun tearDown() {
        ActivationStub.update = update
    }

    // demo's exp_date on the panel (unix seconds) as a date.
    private val expiry = "Expiry: " + SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        .format(Date(PanelStub.accounts.first { it.username == "demo" }.exp_date.toLong() * 1000))

    private fun openDashboard(tv: Boolean): DashboardActivity {
        // Called again after setUp, with the mode this test needs.
        TestHost.start(tv)
        val dash = TestHost.launch(DashboardActivity::class.java)
        // The expiry arrives only after the account call answers, so it is waited for before the
        // user is checked.
        assertTrue(TestHost.waitFor { dash.findViewById<TextView>(R.id.txtExpiry).text.toString() == expiry })
        assertEquals("demo", dash.findViewById<TextView>(R.id.txtUser).text.toString())
        return dash
    }

    private fun assertButtonsOpen(dash: DashboardActivity, vararg screens: Pair<Int, Class<*>>) {
        for ((button, screen) in screens) {
            dash.findViewById<View>(button).performClick()
            // Taking the intent removes it, so each button's check sees only its own start.
            val started = shadowOf(dash).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            // The search screen is the only one not checked for credential extras.
            if (screen != GlobalSearchActivity::class.java) {
                assertEquals("demo", started.getStringExtra("user"))
                assertEquals("demo123", started.getStringExtra("pass"))
            }
        }
    }

    @Test fun tvDashboardOpensTvScreens() = assertButtonsOpen(
        openDashboard(tv = true), R.id.btnLive to LiveTvActivity::class.java, R.id.btnMovies to MoviesActivity::class.java,
        R.id.btnSeries to SeriesActivity::class.java, R.id.btnSearch to GlobalSearchActivity::class.java
    )

    @Test fun phoneDashboardOpensPhoneScreens() = assertButtonsOpen(
        openDashboard(tv = false), R.id.btnLive to LiveTvActivityMobile::class.java,
        R.id.btnMovies to MoviesActivityMobile::class.java, R.id.btnSeries to SeriesActivityMobile::class.java,
        R.id.btnSearch to GlobalSearchActivity::class.java
    )

    @Test fun refusedAccountShowsNoExpiry() {
        TestHost.logIn("demo", "wrong")
        val dash = TestHost.launch(DashboardActivity::class.java)
        // This wait is expected to run out, because a refused account never fills in the expiry.
        assertFalse(TestHost.waitFor(3) { dash.findViewById<TextView>(R.id.txtExpiry).text.isNotEmpty() })
        dash.findViewById<View>(R.id.btnAccount).performClick()
        // The dialog keeps the label with nothing after it.
        assertEquals("Expiry: ", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtAccExpiry).text.toString())
    }

    @Test fun accountShowsDetailsAndLogoutReturnsToActivation() {
        val dash = openDashboard(tv = false)
        ChannelRepository.channels.add(Channel("RBN News 24", 101, null, "1", null, "http://iptv-server.example:8880/live/demo/demo123/101.ts"))
        // Seeds a channel into both the repository and the search index, so that logout's clearing
        // can be seen.
        GlobalSearchRepository.addLiveTv(ChannelRepository.channels)

        dash.findViewById<View>(R.id.btnAccount).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("User: demo", text(R.id.txtAccUser))
        assertEquals(expiry, text(R.id.txtAccExpiry))
        assertEquals("Version: 1.0", text(R.id.txtAccApp))

        dialog.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(dash.isFinishing)
        // Logout clears the login flag, the channel list and the search index.
        assertFalse(TestHost.context.getSharedPreferences("RBN_IPTV", Context.MODE_PRIVATE).getBoolean("is_logged_in", false))
        assertTrue(ChannelRepository.channels.isEmpty())
        assertTrue(GlobalSearchRepository.search("News").isEmpty())
        // The activation screen with a fresh code.
        val act = TestHost.next(dash, ActivationActivity::class.java)
        assertNotEquals("TESTCODE", act.findViewById<TextView>(R.id.txtCode).text.toString())
    }
}
