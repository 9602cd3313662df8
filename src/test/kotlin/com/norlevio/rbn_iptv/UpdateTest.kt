/*
 * Checks the update prompt the dashboard shows from the activation stub's update answer, with a
 * logged-in TV setup. Each test may change ActivationStub.update before launching the dashboard,
 * and tearDown puts the published value back because the stub object outlives a single test.
 * updateDialog returns the latest dialog once one with an Update button is shown.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ActivationStub

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Read once from update.json, and the !! fails every test here if no update is published.
     */
    private val published = ActivationStub.update!!

    @Before fun setUp() {
        TestHost.start(tv = true)
        TestHost.logIn()
    }

    @After fun tearDown() {
        ActivationStub.update = published
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun updateDialog(): Dialog {
        TestHost.launch(DashboardActivity::class.java)
        assertTrue(TestHost.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnUpdate) != null })
        return ShadowDialog.getLatestDialog()
    }

    @Test fun newerVersionDownloadsThenDownloaderChecksRejectStubApk() {
        val dialog = updateDialog()
        assertEquals(published.message, dialog.text(R.id.txtMessage))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnLater).visibility)

        // Update closes the prompt and opens a progress dialog. The wait ends at the first toast
        // and allows 30 seconds for the download.
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertFalse(dialog.isShowing)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        assertTrue(TestHost.waitFor(30) { ShadowToast.getTextOfLatestToast() != null })
        // Downloaded in full, then refused by the package/signer check (the stub APK is no app).
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("100%", progress.text(R.id.txtPercent))
        // The stub APK holds 1536 × 1024 random bytes, which is 1.5 MB, shown for both the
        // downloaded and the total size.
        assertEquals("1.5 / 1.5 MB", progress.text(R.id.txtSize))
        assertEquals("Downloaded APK could not be verified.", ShadowToast.getTextOfLatestToast())
        assertFalse(progress.isShowing)
    }

    @Test fun forcedUpdateHasNoLater() {
        ActivationStub.update = published.copy(force_update = true)
        val dialog = updateDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnLater).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test fun noDialogWhenPanelVersionIsNotNewer() {
        // With version_code 1, the test expects the app to find nothing newer.
        ActivationStub.update = published.copy(version_code = 1)
        val dash = TestHost.launch(DashboardActivity::class.java)
        // The expiry text shows that the dashboard has loaded. The two-second wait, which can
        // never succeed, just runs the looper so that a late update answer would have time to open
        // a dialog.
        assertTrue(TestHost.waitFor { dash.findViewById<TextView>(R.id.txtExpiry).text.isNotEmpty() })
        TestHost.waitFor(2) { false }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
