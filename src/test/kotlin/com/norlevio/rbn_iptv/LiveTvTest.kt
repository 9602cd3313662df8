/*
 * Runs the live TV screens against the stub panel's eight channels in News, Sports and Kids. The
 * top-level helpers read RecyclerView rows: holder waits for a bound row, texts collects one label
 * per bound row, and category clicks the first category row starting with a prefix. grid reads the
 * channel names, and started takes the next started intent and checks that it opens the player.
 * LiveTvTest covers the TV screen, with its search dialog, recent and favourite rows, EPG preview
 * and history caps. LiveTvMobileTest covers the phone screen, with its own labels and swipe
 * refresh.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fails the test unless a view is bound at pos within the wait.
 */
private fun holder(a: Activity, rv: Int, pos: Int): View {
    val list = a.findViewById<RecyclerView>(rv)
    assertTrue(TestHost.waitFor { list.findViewHolderForAdapterPosition(pos) != null })
    return list.findViewHolderForAdapterPosition(pos)!!.itemView
}

private fun texts(a: Activity, rv: Int, id: Int): List<String> {
    val list = a.findViewById<RecyclerView>(rv)
    // Gives the rows up to 2 to bind. The result is ignored, and rows still unbound are dropped by
    // mapNotNull, so the returned list can be short.
    TestHost.waitFor(2) { (0 until (list.adapter?.itemCount ?: 0)).all { list.findViewHolderForAdapterPosition(it) != null } }
    return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
        // Falls back to the row view itself as the TextView when it holds no view with that id.
        list.findViewHolderForAdapterPosition(it)?.itemView?.let { v -> (v.findViewById<TextView>(id) ?: v as TextView).text.toString() }
    }
}

/**
 * Clicks the first row whose label starts with name; category labels carry counts, as in Kids (2),
 * so a prefix is enough to match.
 */
private fun category(a: Activity, name: String, id: Int = R.id.txtCategoryName) =
    holder(a, R.id.recyclerCategories, texts(a, R.id.recyclerCategories, id).indexOfFirst { it.startsWith(name) }).performClick()

private fun grid(a: Activity) = texts(a, R.id.recyclerChannels, R.id.name)

/**
 * Six rows: Search, Recent, Favorites and the three stub categories.
 */
private fun waitCategories(a: Activity, id: Int) = assertTrue(TestHost.waitFor { texts(a, R.id.recyclerCategories, id).size == 6 })

/**
 * Takes the next started intent, checks that it opens PlayerActivity, and returns its url and name
 * extras.
 */
private fun started(a: Activity) = shadowOf(a).nextStartedActivity!!.let {
    assertEquals(PlayerActivity::class.java.name, it.component!!.className)
    it.getStringExtra("url") to it.getStringExtra("name")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class LiveTvTest {
    @Before fun setUp() {
        TestHost.start(tv = true)
        TestHost.logIn()
        // Cleared so that each test loads the channels again rather than reusing another test's
        // cache.
        LiveCache.clear()
    }

    private fun open(): LiveTvActivity {
        val a = TestHost.launch(LiveTvActivity::class.java)
        waitCategories(a, R.id.txtCategoryName)
        return a
    }

    @Test fun categoriesWithCountsAndFilter() {
        val a = open()
        assertEquals(
            listOf("\uD83D\uDD0D Search", "\uD83D\uDD52 Recent Channels (0)", "\u2B50 Favorites (0)", "News (3)", "Sports (3)", "Kids (2)"),
            texts(a, R.id.recyclerCategories, R.id.txtCategoryName)
        )
        // 3 + 3 + 2 = 8, so the grid starts out showing all channels.
        assertEquals(8, grid(a).size)
        category(a, "Kids")
        assertEquals("Kids", a.findViewById<TextView>(R.id.txtCategory).text.toString())
        assertEquals(listOf("Kids Toons", "Cartoon Corner"), grid(a))
    }

    @Test fun searchFiltersByNameAndPlays() {
        val a = open()
        category(a, "\uD83D\uDD0D")
        val d = ShadowDialog.getLatestDialog()
        assertEquals("8 Channels", d.findViewById<TextView>(R.id.txtCount).text.toString())
        // Spaces and case do not matter, so only Football Plus matches.
        d.findViewById<EditText>(R.id.edtSearch).setText("  FOOT ")
        assertEquals("1 Channels", d.findViewById<TextView>(R.id.txtCount).text.toString())
        val results = d.findViewById<RecyclerView>(R.id.recyclerSearch)
        assertTrue(TestHost.waitFor { results.findViewHolderForAdapterPosition(0) != null })
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Choosing a result closes the dialog before the player is started.
        assertFalse(d.isShowing)
        assertTrue(TestHost.waitFor { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals("http://iptv-server.example:8880/live/demo/demo123/105.ts" to "Football Plus", started(a))
    }

    @Test fun playOpensPlayerAndRecentListsIt() {
        val a = open()
        holder(a, R.id.recyclerChannels, 2).performClick()
        // Row 2 of the full grid is Business Live, and playing it adds it to Recent.
        assertEquals("http://iptv-server.example:8880/live/demo/demo123/103.ts" to "Business Live", started(a))
        category(a, "\uD83D\uDD52")
        assertEquals(listOf("Business Live"), grid(a))

        // Opened for one channel (as from a search) while the list is cached: it plays and leaves.
        val b = TestHost.launch(LiveTvActivity::class.java,
            Intent(TestHost.context, LiveTvActivity::class.java).putExtra("stream_id", 105))
        assertEquals("http://iptv-server.example:8880/live/demo/demo123/105.ts" to "Football Plus", started(b))
        assertTrue(b.isFinishing)
    }

    @Test fun longPressTogglesFavoriteAndRefreshCountsIt() {
        val a = open()
        category(a, "\u2B50")
        // With no favourites, choosing the category only shows a toast.
        assertEquals("No Favorite Channels", ShadowToast.getTextOfLatestToast())
        holder(a, R.id.recyclerChannels, 1).performLongClick()
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
        // Row 1 is World Report HD; its star shows once the row rebinds.
        assertTrue(TestHost.waitFor { holder(a, R.id.recyclerChannels, 1).findViewById<View>(R.id.imgFavorite).visibility == View.VISIBLE })
        category(a, "\u2B50")
        assertEquals(listOf("World Report HD"), grid(a))
        a.findViewById<View>(R.id.btnRefresh).performClick()
        // The refresh reloads the list, after which LiveCache is loaded again and Favorites counts
        // the one channel.
        assertEquals("Refreshing Live TV...", ShadowToast.getTextOfLatestToast())
        assertTrue(TestHost.waitFor { texts(a, R.id.recyclerCategories, R.id.txtCategoryName).getOrNull(2) == "\u2B50 Favorites (1)" })
        assertTrue(LiveCache.loaded)
        holder(a, R.id.recyclerChannels, 1).performLongClick()
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast())
        // A second long press on the same row removes it, leaving no favourites.
        assertTrue(FavoritesManager.getFavorites(a).isEmpty())
    }

    @Test fun focusPreviewShowsNowAndNextFromEpg() {
        val a = open()
        // A slot is 30 minutes, or 1,800,000 ms; first is the index of the current slot counted
        // from the epoch.
        val slot = 30 * 60_000L
        val first = System.currentTimeMillis() / slot
        val titles = listOf("Morning Headlines", "Weather Watch", "World Today", "Evening Bulletin")
        val hm = { i: Long -> SimpleDateFormat("HH:mm").format(Date(i * slot)) }
        holder(a, R.id.recyclerChannels, 0).requestFocus()
        val now = a.findViewById<TextView>(R.id.txtNow)
        assertTrue(TestHost.waitFor { now.text.startsWith("Now: ") })
        // The expected title is the one at slot index mod 4: slot index 9 gives Weather Watch now
        // and World Today next, with times in the default time zone.
        assertEquals("Now: ${titles[(first % 4).toInt()]} (${hm(first)} - ${hm(first + 1)})", now.text.toString())
        assertEquals("Next: ${titles[((first + 1) % 4).toInt()]} (${hm(first + 1)})", a.findViewById<TextView>(R.id.txtNext).text.toString())
        // The focused channel's preview player is shown.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.playerView).visibility)
        holder(a, R.id.recyclerChannels, 2).requestFocus()
        // Row 2 has no programme data, so Now reads Not Available and Next is left empty.
        assertTrue(TestHost.waitFor { now.text == "Now: Not Available" })
        assertEquals("", a.findViewById<TextView>(R.id.txtNext).text.toString())
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val t = System.currentTimeMillis()
        // Fifteen of sixty minutes gone gives 25; a programme that ended half an hour ago gives
        // 100, not 200.
        assertEquals(25, a.getProgress(f.format(Date(t - 15 * 60_000)), f.format(Date(t + 45 * 60_000))))
        assertEquals(100, a.getProgress(f.format(Date(t - 60 * 60_000)), f.format(Date(t - 30 * 60_000))))
    }

    @Test fun refusedLoginShowsTheScreensMessage() {
        TestHost.logIn("demo", "wrong")
        val a = TestHost.launch(LiveTvActivity::class.java)
        // Any toast ends the wait; its wording is the screen's own.
        assertTrue(TestHost.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertFalse(a.isFinishing)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        // The spinner is hidden and refresh is enabled again, so the load can be retried.
        assertTrue(a.findViewById<View>(R.id.btnRefresh).isEnabled)
        assertTrue(grid(a).isEmpty())
    }

    @Test fun historiesKeepTheLatestNewestFirst() {
        val c = TestHost.context
        // The caps are 20 live channels, 30 movies and 30 series, and each is checked the same
        // way.
        for ((cap, add, history) in listOf(
            Triple(20, { id: Int -> HistoryManager.add(c, id) }, { HistoryManager.getHistory(c) }),
            Triple(30, { id: Int -> MovieHistoryManager.add(c, id) }, { MovieHistoryManager.getHistory(c) }),
            Triple(30, { id: Int -> SeriesHistoryManager.add(c, id) }, { SeriesHistoryManager.getHistory(c) })
        )) {
            (1..cap + 1).forEach(add)
            // Trace with cap 20: adding 1..21 keeps 21 down to 2 and drops 1. Adding 2 moves it to
            // the front, and adding 22 then drops 3, giving 22, 2, 21 first.
            add(2)
            add(cap + 2)
            // Ids come back as strings, hence the string comparisons.
            val h = history().toList()
            assertEquals(cap, h.size)
            assertEquals(listOf("${cap + 2}", "2", "${cap + 1}"), h.take(3))
            assertFalse(h.contains("1") || h.contains("3"))
        }
        // Removing 2 from 32, 2, 31, … leaves 32 and 31 at the front.
        MovieHistoryManager.remove(c, 2)
        assertEquals(listOf("32", "31"), MovieHistoryManager.getHistory(c).take(2))
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveTvMobileTest {
    @Before fun setUp() {
        TestHost.start(tv = false)
        TestHost.logIn()
    }

    /**
     * The phone screen gets its credentials from the intent; the pass parameter lets a refused
     * login be tried.
     */
    private fun open(pass: String = "demo123") = TestHost.launch(
        LiveTvActivityMobile::class.java,
        Intent(TestHost.context, LiveTvActivityMobile::class.java).putExtra("user", "demo").putExtra("pass", pass)
    )

    private fun tap(a: Activity, pos: Int): Pair<String?, String?> {
        holder(a, R.id.recyclerChannels, pos).performClick()
        assertTrue(TestHost.waitFor { shadowOf(a).peekNextStartedActivity() != null })
        return started(a)
    }

    private fun swipeDown(v: View) {
        val t = SystemClock.uptimeMillis()
        // Each synthetic event shares the down time t and sits at the view's horizontal centre.
        val ev = { dt: Long, action: Int, y: Float -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, v.width / 2f, y, 0)) }
        // Ten moves 16 ms apart, 60 px each, pull 600 px down from y 5 to y 605 before the release
        // at 200 ms.
        ev(0, MotionEvent.ACTION_DOWN, 5f)
        (1..10).forEach { ev(it * 16L, MotionEvent.ACTION_MOVE, 5f + it * 60) }
        ev(200, MotionEvent.ACTION_UP, 605f)
    }

    @Test fun listsSearchAndTapPlays() {
        val a = open()
        waitCategories(a, R.id.name)
        // On the phone the labels read Recent rather than Recent Channels, and they sit in views
        // with the id name.
        assertEquals(
            listOf("\uD83D\uDD0D Search", "\uD83D\uDD52 Recent (0)", "\u2B50 Favorites (0)", "News (3)", "Sports (3)", "Kids (2)"),
            texts(a, R.id.recyclerCategories, R.id.name)
        )
        category(a, "Sports", R.id.name)
        assertEquals(listOf("Sports One", "Football Plus", "Racing Zone"), grid(a))
        category(a, "\uD83D\uDD0D", R.id.name)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.edtSearch).setText("TOON")
        assertEquals("2 Channels", d.findViewById<TextView>(R.id.txtCount).text.toString())
        d.findViewById<EditText>(R.id.edtSearch).setText("")
        assertEquals("8 Channels", d.findViewById<TextView>(R.id.txtCount).text.toString())
        // An empty query lists all eight, which matches the repository's size.
        assertEquals(8, ChannelRepository.channels.size)
        d.findViewById<View>(R.id.btnClose).performClick()
        // Sports is still selected, so row 0 is Sports One.
        assertEquals("http://stream-host.example:8880/live/demo/demo123/104.ts" to "Sports One", tap(a, 0))
    }

    @Test fun favouritesRecentAndSwipeRefresh() {
        val a = open()
        waitCategories(a, R.id.name)
        // Row 6 of the full list is Kids Toons.
        holder(a, R.id.recyclerChannels, 6).performLongClick()
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
        assertTrue(TestHost.waitFor { holder(a, R.id.recyclerChannels, 6).findViewById<View>(R.id.imgFavorite).visibility == View.VISIBLE })
        // Playing rows 2 and 6 puts Business Live and Kids Toons in Recent.
        tap(a, 2)
        assertEquals("Kids Toons", tap(a, 6).second)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeDown(swipe)
        assertTrue(TestHost.waitFor(2) { swipe.isRefreshing })
        // The layout tells its listener when the spinner's view animation ends in a draw pass, which Robolectric never runs.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh, the category counts show both plays and the one favourite.
        assertTrue(TestHost.waitFor { !swipe.isRefreshing && texts(a, R.id.recyclerCategories, R.id.name)[1] == "\uD83D\uDD52 Recent (2)" })
        assertEquals("\u2B50 Favorites (1)", texts(a, R.id.recyclerCategories, R.id.name)[2])
        category(a, "\uD83D\uDD52", R.id.name)
        assertEquals(listOf("Business Live", "Kids Toons"), grid(a))
        category(a, "\u2B50", R.id.name)
        assertEquals(listOf("Kids Toons"), grid(a))
    }

    @Test fun refusedLoginShowsTheScreensMessage() {
        val a = open("wrong")
        assertTrue(TestHost.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertFalse(a.isFinishing)
        // A refused login leaves the screen open with an empty grid.
        assertTrue(grid(a).isEmpty())
    }
}
