/*
 * Tests the player screen on TV and phone hosts under Robolectric. VOD cases play a generated WAV
 * whose length ExoPlayer reads, send remote keys straight to the activity, and check the labels,
 * the ExoPlayer behind the PlayerView and its DefaultTrackSelector parameters. Settings are tested
 * as a round trip. A DOWN key makes the player start SettingsActivity, which is launched from the
 * captured intent. Rows are then picked by index, and the result goes back through receiveResult.
 * Live playback is reached from LiveTvActivity, and the phone case checks that playback is handed
 * to an external app.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ActivationStub
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Every test starts as a TV host with a logged-in session; the phone case restarts the host
     * with tv = false.
     */
    @Before fun setUp() {
        TestHost.start(tv = true)
        TestHost.logIn()
    }

    // A 10-minute A-law WAV: ExoPlayer reads its duration, no decoder plays it, so its clock is the test's.
    private val media: String by lazy {
        // The buffer holds a 44-byte header followed by n data bytes, and the RIFF size field 36 +
        // n is the file length minus its first 8 bytes.
        val n = 600_000
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(6).putShort(1).putInt(1000).putInt(1000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // The file is written once per test instance, removed when the JVM exits, and passed on as
        // a file URI string in the url extra.
        Uri.fromFile(File.createTempFile("movie", ".wav").apply { writeBytes(b.array()); deleteOnExit() }).toString()
    }

    // The extras MoviesActivity.playMovie passes.
    private fun vod() = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(TestHost.context, PlayerActivity::class.java).putExtra("url", media).putExtra("name", "Sintel (2010)")
            .putExtra("is_vod", true)).setup()

    /**
     * Casts the PlayerView's player to ExoPlayer; the cast throws if the view holds no player.
     */
    private fun player(a: Activity) = a.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Sends only the down half of the key, and every assertion after key() relies on the screen
     * acting on that half.
     */
    private fun key(a: Activity, code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun ready(a: Activity) = assertTrue(TestHost.waitFor { player(a).playbackState == Player.STATE_READY })
    /**
     * The current track-selector parameters, where the audio-language, text-language and
     * disabled-track choices land.
     */
    private fun params(a: Activity) = (player(a).trackSelector as DefaultTrackSelector).parameters

    /**
     * Each row index is selected and entered with ENTER. The idle before each pick lets the list
     * refresh after the previous one, which may have swapped in a submenu.
     */
    private fun choose(s: SettingsActivity, vararg rows: Int) {
        val list = s.findViewById<ListView>(R.id.settingsList)
        for (r in rows) {
            TestHost.idle()
            list.setSelection(r)
            list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
    }

    // DOWN opens the settings; the pick there is handed back to the player.
    private fun settings(a: PlayerActivity, main: Int, sub: Int, languages: ArrayList<String>? = null) {
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        // The player's request intent is captured, and audio languages are added to it when given,
        // so the settings list offers those tracks.
        val request = shadowOf(a).nextStartedActivity
        languages?.let { request.putStringArrayListExtra("audio_languages", it) }
        val s = TestHost.launch(SettingsActivity::class.java, request)
        choose(s, main, sub)
        assertTrue(s.isFinishing)
        // Feeding back the settings activity's result code and intent through the shadow runs the
        // player's result handling as a real return would.
        shadowOf(a).receiveResult(request, shadowOf(s).resultCode, shadowOf(s).resultIntent)
    }

    @Test fun liveChannelZapsDrawerRecentAndReport() {
        LiveCache.clear()
        val live = TestHost.launch(LiveTvActivity::class.java)
        val grid = live.findViewById<RecyclerView>(R.id.recyclerChannels)
        // Waits until position 2 is bound, which needs the channel list loaded and laid out,
        // before clicking it.
        assertTrue(TestHost.waitFor { grid.findViewHolderForAdapterPosition(2) != null })
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val a = TestHost.next(live, PlayerActivity::class.java)
        assertEquals("Business Live", text(a, R.id.txtChannelName))
        // The stub records the channel names reported for an activation code, and the wait ends
        // when its latest entry is the channel now playing.
        assertTrue(TestHost.waitFor { ActivationStub.channels["TESTCODE"]?.lastOrNull() == "Business Live" })
        // OK on the remote, as a TV sends it, shows the info bar.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(shown(a, R.id.topBar))

        // UP previews channel 104 in the overlay, the 4th of 8, without switching; ENTER then
        // switches to it and loads its live URL.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(shown(a, R.id.zapOverlay))
        assertEquals("104  Sports One", text(a, R.id.txtZapChannel))
        assertEquals("4 / 8", text(a, R.id.txtZapProgram))
        key(a, KeyEvent.KEYCODE_ENTER)
        assertFalse(shown(a, R.id.zapOverlay))
        assertEquals("Sports One", text(a, R.id.txtChannelName))
        assertEquals("CH 104", text(a, R.id.txtChannelNumber))
        assertEquals("http://iptv-server.example:8880/live/demo/demo123/104.ts",
            player(a).currentMediaItem!!.localConfiguration!!.uri.toString())
        // Two DOWNs step the preview back from 104 to 102, and CENTER commits it.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("102  World Report HD", text(a, R.id.txtZapChannel))
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("World Report HD", text(a, R.id.txtChannelName))

        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(shown(a, R.id.channelDrawer))
        val drawer = a.findViewById<ListView>(R.id.listDrawerChannels)
        // The drawer lists all 8 channels, with the playing one, 102 at index 1, checked.
        assertEquals(8, drawer.adapter.count)
        assertEquals("101  RBN News 24", drawer.adapter.getItem(0))
        assertEquals(1, drawer.checkedItemPosition)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertFalse(shown(a, R.id.channelDrawer))

        // MENU opens the recent channels, newest first, and clicking index 1 plays that channel
        // again and closes the dialog.
        key(a, KeyEvent.KEYCODE_MENU)
        val recent = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listRecentChannels)
        assertEquals(listOf("World Report HD", "Sports One"), (0 until recent.adapter.count).map { recent.adapter.getItem(it) })
        recent.performItemClick(null, 1, 1)
        assertEquals("Sports One", text(a, R.id.txtChannelName))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun vodSeeksPausesAspectAndResumes() {
        val c = vod()
        val a = c.get()
        val p = player(a)
        // The wait passes once the time label reads -09:59 for the 600 000 ms file.
        assertTrue(TestHost.waitFor { text(a, R.id.txtTotalTime) == "-09:59" })
        assertEquals("Sintel (2010)", text(a, R.id.txtChannelName))
        assertTrue(shown(a, R.id.controlBar))
        assertEquals(600_000, p.duration)

        // The player view holds the focus: quick presses step 10, 15, 20, 25 s, the fifth focuses the seek bar.
        // The movie plays meanwhile, so each position may have moved on by a few ms.
        val p0 = p.currentPosition
        // Trace from p0: +10 s, then +15 s, then LEFT steps back 20 s to p0 + 5 000, then +25 s
        // reaches p0 + 30 000. The fifth press focuses the seek bar and does not seek. The 500 ms
        // tolerance covers the playback between presses.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals((p0 + 10_000).toDouble(), p.currentPosition.toDouble(), 500.0)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals((p0 + 5_000).toDouble(), p.currentPosition.toDouble(), 500.0)
        assertEquals("-20 SEC", text(a, R.id.txtOverlay))
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals((p0 + 30_000).toDouble(), p.currentPosition.toDouble(), 500.0)
        val bar = a.findViewById<OttSeekBar>(R.id.ottSeekBar)
        assertTrue(bar.isFocused)

        assertTrue(TestHost.waitFor { p.isPlaying })
        // Waiting for isPlaying first makes sure ENTER toggles from playing to paused.
        key(a, KeyEvent.KEYCODE_ENTER)
        assertFalse(p.playWhenReady)
        assertEquals("⏸ PAUSED", text(a, R.id.txtOverlay))
        val t = SystemClock.uptimeMillis()
        // A touch at x 0 on the seek bar seeks to the very start, shown as 00:00 in the overlay.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 1f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 1f, 0))
        assertEquals(0, p.currentPosition)
        assertEquals("00:00", text(a, R.id.txtOverlay))
        // With the bar focused and playback paused, RIGHT lands at 6 000 ms; the position does not
        // drift while paused, so a 2 ms tolerance suffices.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(6_000.0, p.currentPosition.toDouble(), 2.0)

        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.findViewById<PlayerView>(R.id.playerView).resizeMode)
        assertEquals("Aspect: Stretch", text(a, R.id.txtOverlay))

        // Reopened, it picks up at 6 s at once instead of playing up to it.
        c.pause().stop().destroy()
        a.findViewById<TextView>(R.id.txtCurrentTime).text = "closed"
        val b = vod().get()
        val opened = SystemClock.uptimeMillis()
        // Reaching 5 500 ms within 3 s of opening shows the position was restored and not played
        // up to.
        assertTrue(TestHost.waitFor { player(b).currentPosition >= 5_500 })
        assertTrue(SystemClock.uptimeMillis() - opened < 3_000)
        // The closed player's time no longer updates.
        TestHost.waitFor(3) { false }
        assertEquals("closed", text(a, R.id.txtCurrentTime))
    }

    @Test fun settingsChoicesComeBackApplied() {
        val c = vod()
        val a = c.get()
        ready(a)
        // Picks main-menu row 3, then submenu entry 3, which sets the speed to 1.5x.
        settings(a, 3, 3)
        assertEquals(1.5f, player(a).playbackParameters.speed)
        // With fra and ger offered, audio row 4 entry 1 sets the preferred audio language to de.
        settings(a, 4, 1, arrayListOf("fra", "ger"))
        assertEquals(listOf("de"), params(a).preferredAudioLanguages)
        settings(a, 1, 1)
        assertEquals("Audio Mode: Bass Boost", text(a, R.id.txtOverlay))
        // Row 0 is quality (see settingsCodes), so this pick leaves the speed at 1.5x.
        settings(a, 0, 3)
        assertEquals(1.5f, player(a).playbackParameters.speed)

        // Reopened, it resumes at 1.5x: 10 minutes take 6:40.
        c.pause().stop().destroy()
        val b = vod().get()
        // The speed is restored on reopen. 600 s at 1.5x leaves 400 s, or 6:40, so the label
        // starts with -06: whatever the seconds read.
        assertTrue(TestHost.waitFor { player(b).playbackParameters.speed == 1.5f })
        assertTrue(TestHost.waitFor { text(b, R.id.txtTotalTime).startsWith("-06:") })
    }

    @Test fun subtitlesOffThenOn() {
        val a = vod().get()
        ready(a)
        // Row 2 entry 4 turns subtitles off, which disables text tracks; entry 0 enables them
        // again with English preferred.
        settings(a, 2, 4)
        assertTrue(C.TRACK_TYPE_TEXT in params(a).disabledTrackTypes)
        assertEquals("Subtitle Changed", text(a, R.id.txtOverlay))
        settings(a, 2, 0)
        assertFalse(C.TRACK_TYPE_TEXT in params(a).disabledTrackTypes)
        assertEquals(listOf("en"), params(a).preferredTextLanguages)
    }

    @Test fun settingsCodes() {
        // Launches settings on their own, picks the rows, and returns the result intent, failing
        // unless the result is RESULT_OK.
        fun pick(main: Int, sub: Int, languages: ArrayList<String>? = null): Intent {
            val s = TestHost.launch(SettingsActivity::class.java,
                Intent(TestHost.context, SettingsActivity::class.java).putStringArrayListExtra("audio_languages", languages))
            choose(s, main, sub)
            assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
            return shadowOf(s).resultIntent
        }
        assertEquals(0.5f, pick(3, 0).getFloatExtra("speed", 0f))
        assertEquals(2.0f, pick(3, 4).getFloatExtra("speed", 0f))
        assertEquals("720p HD", pick(0, 1).getStringExtra("quality"))
        assertEquals("Power Sound", pick(1, 5).getStringExtra("audio_mode"))
        assertEquals("hin", pick(2, 1).getStringExtra("subtitle"))
        assertEquals("off", pick(2, 4).getStringExtra("subtitle"))
        assertEquals("en", pick(4, 0).getStringExtra("language"))
        val tracks = arrayListOf("eng", "ger", "fra", "spa")
        // Offered eng, ger, fra and spa, entries 1 to 3 return de, fr and spa: ger and fra come
        // back shortened, while spa comes back as given.
        assertEquals(listOf("de", "fr", "spa"), (1..3).map { pick(4, it, tracks).getStringExtra("language") })

        val s = TestHost.launch(SettingsActivity::class.java)
        // Entering only row 2 opens the Subtitles submenu, and BACK on the list returns to the
        // five-row main menu.
        choose(s, 2)
        assertEquals("Subtitles", text(s, R.id.txtTitle))
        s.findViewById<ListView>(R.id.settingsList).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("Settings", text(s, R.id.txtTitle))
        assertEquals(5, s.findViewById<ListView>(R.id.settingsList).adapter.count)
    }

    @Test fun phoneHandsTheUrlToVlc() {
        TestHost.start(tv = false)
        val url = "http://media.example:8880/movie/demo/demo123/202.mkv"
        val a = TestHost.launch(PlayerActivity::class.java,
            Intent(TestHost.context, PlayerActivity::class.java).putExtra("url", url).putExtra("is_vod", true))
        val vlc = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vlc.action)
        assertEquals("org.videolan.vlc", vlc.`package`)
        assertEquals(url, vlc.dataString)
        assertEquals("video/*", vlc.type)
        assertTrue(a.isFinishing)
    }
}
