/*
 * Exercises the movie browser on a phone layout and on a TV layout, driving it as a user would:
 * taps and long presses on the phone, remote keys on TV. The top-level helpers read RecyclerView
 * rows as joined text, send touches and keys, and wait on TestHost for asynchronous loading before
 * asserting; SeriesTest reuses them. Both tests clear MovieCache and enter from the dashboard.
 * They then walk the categories, the long-press options dialog, favorites, search and refresh in a
 * fixed order, because each step's counts depend on the steps before it.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Helpers shared with SeriesTest.

internal fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The rows a list shows, each as its texts joined by a space. */
internal fun RecyclerView.rows(): List<String> = (0 until childCount).map { texts(getChildAt(it)).joinToString(" ") }

/**
 * Returns the first laid-out row whose joined text contains the fragment; if no row matches, first
 * throws NoSuchElementException.
 */
internal fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }
    .first { texts(it).joinToString(" ").contains(text) }

/**
 * Polls through TestHost.waitFor(5) and treats a throw from actual as not yet matched. It then
 * asserts once more, so a mismatch fails with both values shown.
 */
internal fun <T> assertSoon(expected: T, actual: () -> T) {
    TestHost.waitFor(5) { runCatching { actual() }.getOrNull() == expected }
    assertEquals(expected, actual())
}

/**
 * A wait whose condition already holds; each input helper below calls it before the screen is
 * read.
 */
internal fun settle() = TestHost.waitFor(1) { true }

/** A finger tap in the middle of [v]. */
internal fun tap(v: View) {
    // Both events share the down time t, and the up is stamped 50 ms later, a short tap rather
    // than a long press.
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f, 0))
    settle()
}

/**
 * Maps each D-pad arrow to the focus direction used when no view consumes the key; any other key
 * has no entry and moves nothing.
 */
private val directions = mapOf(
    KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN
)

/** A remote key on a window; an arrow nobody handles moves focus as the view root does. */
internal fun press(root: View, key: Int, times: Int = 1) = repeat(times) {
    val handled = root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    // The fallback focus search runs only when the down event went unhandled, and it starts from
    // the focused view, so a view that handles arrows itself is not moved twice.
    if (!handled) directions[key]?.let { d -> root.findFocus()?.focusSearch(d)?.requestFocus(d) }
    settle()
}

/** OK held down on the remote. */
internal fun hold(root: View) {
    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
    // The condition never holds, so the key stays down for the whole wait before the up is sent,
    // and OK counts as held.
    TestHost.waitFor(1) { false }
    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    settle()
}

internal fun focusedText(root: View) = root.findFocus()?.let { texts(it).joinToString(" ") }

internal fun <T : Activity> openFromDashboard(button: Int, cls: Class<T>): T {
    TestHost.logIn()
    // On TV, touch mode is left before launch so that views can hold key focus as they do under a
    // remote.
    if (TestHost.context.isTV()) InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    val dash = TestHost.launch(DashboardActivity::class.java)
    dash.findViewById<View>(button).performClick()
    return TestHost.next(dash, cls)
}

/**
 * Takes the next started intent from the activity's shadow and fails unless it targets the
 * expected class; each call consumes one intent.
 */
internal fun started(from: Activity, cls: Class<*>): Intent =
    shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component?.className) }

/** The options list of the dialog a long press opened. */
internal fun options(): RecyclerView = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerOptions)
    .also { rv -> TestHost.waitFor { rv.childCount > 0 } }

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    @Before fun setUp() {
        TestHost.start()
        MovieCache.clear()
    }

    /**
     * The menu both layouts should show: fixed entries first, then genres with their counts.
     * Recently Added (6) equals Animation 4 plus Sci-Fi 2.
     */
    private val menu = listOf(
        "🔍 Search", "🎬 Recently Added (6)", "⭐ Favorites (0)", "🕒 Continue Watching (0)", "Animation (4)", "Sci-Fi (2)"
    )

    @Test fun moviesOnPhone() {
        val a = openFromDashboard(R.id.btnMovies, MoviesActivityMobile::class.java)
        val cats = a.findViewById<RecyclerView>(R.id.recyclerCategories)
        val grid = a.findViewById<RecyclerView>(R.id.recyclerChannels)
        assertSoon(menu) { cats.rows() }
        // Once the list has loaded, the global search repository returns exactly one title for the
        // query.
        assertEquals(listOf("Sintel (2010)"), GlobalSearchRepository.search("sintel").map { it.title })

        // a tap plays; the phone's player hands the url to VLC and closes
        tap(grid.row("Sintel"))
        // On the phone, a tap opens the player, which at once starts a view intent for an external
        // package with the movie's url and then finishes.
        val player = TestHost.next(a, PlayerActivity::class.java)
        assertTrue(player.intent.getBooleanExtra("is_vod", false))
        val vlc = shadowOf(player).nextStartedActivity
        assertEquals("http://media.example:8880/movie/demo/demo123/202.mkv", vlc.dataString)
        assertEquals("org.videolan.vlc", vlc.`package`)
        assertTrue(player.isFinishing)

        // The earlier play put the movie in Continue Watching (its count reads 1 below), so the
        // options offer to remove it. Each choice follows a fresh long press, so options() reads
        // the newest dialog.
        grid.row("Sintel").performLongClick()
        assertEquals(
            listOf("▶ Play", "❤️ Add to Favorites", "🕒 Remove Continue Watching", "ℹ Details", "❌ Cancel"), options().rows()
        )
        tap(options().row("Add to Favorites"))
        // subList(2, 4) picks the Favorites and Continue Watching rows, at menu positions 2 and 3.
        assertSoon(listOf("⭐ Favorites (1)", "🕒 Continue Watching (1)")) { cats.rows().subList(2, 4) }
        tap(cats.row("Favorites"))
        assertSoon(listOf("Sintel (2010)")) { grid.rows() }

        grid.row("Sintel").performLongClick()
        tap(options().row("Remove Continue Watching"))
        // Index 3 is the Continue Watching row; removing the entry drops its count back to 0.
        assertSoon("🕒 Continue Watching (0)") { cats.rows()[3] }
        grid.row("Sintel").performLongClick()
        tap(options().row("Details"))
        assertEquals(202, started(a, MovieDetailsActivity::class.java).getIntExtra("stream_id", 0))
        grid.row("Sintel").performLongClick()
        tap(options().row("Play"))
        assertEquals("Sintel (2010)", started(a, PlayerActivity::class.java).getStringExtra("name"))
        // no longer a favourite: it leaves the Favorites list
        grid.row("Sintel").performLongClick()
        tap(options().row("Remove Favorite"))
        // The favorite is removed while the Favorites category is on screen, so the grid empties
        // and the count at index 2 returns to 0.
        assertSoon(emptyList<String>()) { grid.rows() }
        assertSoon("⭐ Favorites (0)") { cats.rows()[2] }

        tap(cats.row("Search"))
        val search = ShadowDialog.getLatestDialog()
        // The result count updates as the text is set, so it can be read at once, while the result
        // rows need a wait.
        search.findViewById<EditText>(R.id.edtSearch).setText("steel")
        assertEquals("1 Movies", search.findViewById<TextView>(R.id.txtCount).text.toString())
        val found = search.findViewById<RecyclerView>(R.id.recyclerSearch)
        TestHost.waitFor { found.childCount == 1 }
        tap(found.row("Tears of Steel"))
        assertEquals(205, started(a, MovieDetailsActivity::class.java).getIntExtra("stream_id", 0))
        // Choosing a result opens details for stream id 205 and dismisses the search dialog.
        assertFalse(search.isShowing)

        // pulling the list down reloads all movies
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        pull(swipe)
        assertTrue(swipe.isRefreshing)
        // Robolectric draws nothing, so the spinner's view animation never ends to call the listener
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // After the refresh, the grid holds all six movies again and the spinner is off.
        assertSoon(6) { grid.adapter?.itemCount }
        assertFalse(swipe.isRefreshing)
    }

    /**
     * Drags from y 10 to y 700. The moves fall at 40, 100, … 700, twelve in all, each stamped y ms
     * after the down, and an up follows at 800 ms.
     */
    private fun pull(s: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        val x = s.width / 2f
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (y in 40..700 step 60) s.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, 700f, 0))
    }

    @Test @Config(qualifiers = "w1280dp-h720dp-land")
    fun moviesOnTv() {
        // TV mode is set before the dashboard opens, so openFromDashboard leaves touch mode and
        // the dashboard starts MoviesActivity instead of the phone screen.
        TestHost.start(tv = true)
        val a = openFromDashboard(R.id.btnMovies, MoviesActivity::class.java)
        val root = a.window.decorView
        val cats = a.findViewById<RecyclerView>(R.id.recyclerCategories)
        val grid = a.findViewById<RecyclerView>(R.id.recyclerChannels)
        assertSoon(menu) { cats.rows() }
        // Focus starts on the menu entry at index 0, and every later DOWN counts menu positions
        // from there.
        assertSoon("🔍 Search") { focusedText(root) }

        // One DOWN reaches Recently Added at index 1, and CENTER fills the grid with all six
        // movies in the order asserted.
        press(root, KeyEvent.KEYCODE_DPAD_DOWN)
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSoon(
            listOf("Cosmos Laundromat (2015)", "Tears of Steel (2012)", "Spring (2019)",
                "Elephants Dream (2006)", "Sintel (2010)", "Big Buck Bunny (2008)")
        ) { grid.rows() }
        // Four more DOWNs move from index 1 to index 5, the Sci-Fi (2) entry, whose two movies
        // then fill the grid.
        press(root, KeyEvent.KEYCODE_DPAD_DOWN, 4)
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSoon(listOf("Tears of Steel (2012)", "Cosmos Laundromat (2015)")) { grid.rows() }

        // RIGHT leaves the menu for the first grid item, and CENTER on it plays stream 205.
        press(root, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Tears of Steel (2012)", focusedText(root))
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        val play = started(a, PlayerActivity::class.java)
        assertEquals("http://media.example:8880/movie/demo/demo123/205.mp4", play.getStringExtra("url"))
        assertTrue(play.getBooleanExtra("is_vod", false))

        // Holding OK opens the options with Play focused; one DOWN plus CENTER picks the next
        // entry, which makes the movie a favorite.
        hold(root)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertSoon("▶ Play") { focusedText(dialog) }
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN)
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSoon("⭐ Favorites (1)") { cats.rows()[2] }
        // Once the dialog closes, focus is back on Search at index 0, so two DOWNs reach Favorites
        // at index 2.
        assertSoon("🔍 Search") { focusedText(root) }
        press(root, KeyEvent.KEYCODE_DPAD_DOWN, 2)
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSoon(listOf("Tears of Steel (2012)")) { grid.rows() }

        // Two UPs return from Favorites to Search at index 0.
        press(root, KeyEvent.KEYCODE_DPAD_UP, 2)
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        val search = ShadowDialog.getLatestDialog()
        search.findViewById<EditText>(R.id.edtSearch).setText("cosmos")
        assertEquals("1 Movies", search.findViewById<TextView>(R.id.txtCount).text.toString())
        // In the search dialog, DOWN moves focus onto the single result row.
        press(search.window!!.decorView, KeyEvent.KEYCODE_DPAD_DOWN)
        assertSoon(true) { focusedText(search.window!!.decorView)?.contains("Cosmos Laundromat") }
        press(search.window!!.decorView, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(206, started(a, MovieDetailsActivity::class.java).getIntExtra("stream_id", 0))

        // refresh drops the cache and loads the list again
        a.findViewById<View>(R.id.btnRefresh).performClick()
        // The loaded flag drops at once on the click and is set again by the time six items are
        // shown.
        assertFalse(MovieCache.loaded)
        assertSoon(6) { grid.adapter?.itemCount }
        assertTrue(MovieCache.loaded)
    }
}
