/*
 * Drives the series screens end to end under Robolectric against the stub panel, once with the TV
 * activities and once with the phone ones. Each test opens the list from the dashboard or launches
 * it directly, finds rows by their text, clicks or presses keys, and checks both what is shown and
 * the intent the next screen is started with. listJob holds the shared list scenario, and its
 * steps depend on their order: opening Harbor Lights from Favorite Series is what puts it into
 * Recently Watch for the next step. SeriesCache is cleared before every test so that a list saved
 * by one test is not shown in the next.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    /**
     * TestHost.start() with no argument turns the leanback feature off, and the TV tests call it
     * again with tv = true. SeriesCache is reached statically, so without clear() a list saved in
     * an earlier test would be served from the cache here.
     */
    @Before fun setUp() {
        TestHost.start()
        SeriesCache.clear()
    }

    /**
     * Category rows on first load: three series in Recently Added, two in Drama and one in
     * Documentary, with Recently Watch and Favorite Series at zero because nothing has been opened
     * or marked yet.
     */
    private val menu = listOf(
        "🔍 Search", "🔥 Recently Added (3)", "🕒 Recently Watch (0)", "⭐ Favorite Series (0)", "Drama (2)", "Documentary (1)"
    )
    /**
     * Episode rows of Harbor Lights season 1, which both layouts show before any season is chosen.
     */
    private val harborS1 = listOf("Harbor Lights - S01E01 - The Storm", "Harbor Lights - S01E02 - Low Tide")

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /** The list job, alike on both screens; [seriesId] reads the id the way the details screen does. */
    private fun listJob(screen: Class<out Activity>, details: Class<*>, seriesId: (Intent) -> String) {
        val a = openFromDashboard(R.id.btnSeries, screen)
        val cats = a.list(R.id.recyclerCategories)
        val grid = a.list(R.id.recyclerChannels)
        assertSoon(menu) { cats.rows() }
        cats.row("Recently Added").performClick()
        assertSoon(listOf("Wild Planet Diaries", "Harbor Lights", "Night Shift Stories")) { grid.rows() }

        // A long click opens the options dialog, and adding to favorites must raise the fourth
        // menu row (index 3) from (0) to (1).
        grid.row("Harbor Lights").performLongClick()
        assertEquals(listOf("📺 Open Series", "❤️ Add to Favorites", "ℹ Details", "❌ Cancel"), options().rows())
        options().row("Add to Favorites").performClick()
        assertSoon("⭐ Favorite Series (1)") { cats.rows()[3] }
        cats.row("Favorite Series").performClick()
        assertSoon(listOf("Harbor Lights")) { grid.rows() }
        // This click starts the details screen for id 302 and also records Harbor Lights as
        // watched, which is why Recently Watch lists it below.
        grid.row("Harbor Lights").performClick()
        assertEquals("302", seriesId(started(a, details)))

        cats.row("Recently Watch").performClick()
        assertSoon(listOf("Harbor Lights")) { grid.rows() }
        grid.row("Harbor Lights").performLongClick()
        // Removing it from continue watching must empty the grid and bring the third menu row back
        // to (0).
        options().row("Remove Continue Watching").performClick()
        assertSoon(emptyList<String>()) { grid.rows() }
        assertSoon("🕒 Recently Watch (0)") { cats.rows()[2] }

        // Search opens a dialog, and typing "wild" must narrow the results to the one match, Wild
        // Planet Diaries, whose id is 303.
        cats.row("Search").performClick()
        val search = ShadowDialog.getLatestDialog()
        search.findViewById<EditText>(R.id.edtSearch).setText("wild")
        assertEquals("1 Series", search.findViewById<TextView>(R.id.txtCount).text.toString())
        val found = search.findViewById<RecyclerView>(R.id.recyclerSearch)
        // The count text is checked straight away, but the result row only appears once the looper
        // runs, hence the wait.
        TestHost.waitFor { found.childCount == 1 }
        found.row("Wild Planet").performClick()
        assertEquals("303", seriesId(started(a, details)))
    }

    /**
     * Landscape 1280×720 dp, a TV-sized screen.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land")
    fun seriesOnTv() {
        TestHost.start(tv = true)
        // The TV details screen reads series_id as a String extra.
        listJob(SeriesActivity::class.java, SeriesDetailsActivity::class.java) { it.getStringExtra("series_id") ?: "" }
    }

    /**
     * The phone details screen gets series_id as an Int, so it is turned into text to compare with
     * "302".
     */
    @Test fun seriesOnPhone() =
        listJob(SeriesActivityMobile::class.java, SeriesDetailsActivityMobile::class.java) { "${it.getIntExtra("series_id", 0)}" }

    @Test @Config(qualifiers = "w1280dp-h720dp-land")
    fun seriesDetailsOnTv() {
        TestHost.start(tv = true)
        val list = openFromDashboard(R.id.btnSeries, SeriesActivity::class.java)
        // Waits until all three series are bound before looking up a row by its text.
        TestHost.waitFor { list.list(R.id.recyclerChannels).childCount == 3 }
        list.list(R.id.recyclerChannels).row("Harbor Lights").performClick()
        val d = TestHost.next(list, SeriesDetailsActivity::class.java)
        val root = d.window.decorView
        val seasons = d.list(R.id.recyclerSeasons)
        val episodes = d.list(R.id.recyclerEpisodes)
        assertSoon(listOf("Season 1", "Season 2")) { seasons.rows() }
        assertSoon(harborS1) { episodes.rows() }

        // DPAD_CENTER on the focused Season 2 row loads its three episodes without moving focus.
        // DPAD_RIGHT then moves into the episode list, and the banner title follows the focused
        // episode.
        seasons.row("Season 2").requestFocus()
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSoon(3) { episodes.childCount }
        assertEquals("Season 2", focusedText(root)) // focus stays on the season chosen
        press(root, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Harbor Lights - S02E01 - Homecoming", focusedText(root))
        assertEquals("Harbor Lights - S02E01 - Homecoming", d.findViewById<TextView>(R.id.txtBannerTitle).text.toString())
        press(root, KeyEvent.KEYCODE_DPAD_CENTER)
        // Pressing centre on episode 3121 starts the player with a series stream path built from
        // the login (demo/demo123) and the episode's .mkv extension, flagged as VOD.
        val play = started(d, PlayerActivity::class.java)
        assertEquals("http://iptv.example:8880/series/demo/demo123/3121.mkv", play.getStringExtra("url"))
        assertTrue(play.getBooleanExtra("is_vod", false))
    }

    @Test fun seriesDetailsOnPhone() {
        val list = openFromDashboard(R.id.btnSeries, SeriesActivityMobile::class.java)
        TestHost.waitFor { list.list(R.id.recyclerChannels).childCount == 3 }
        tap(list.list(R.id.recyclerChannels).row("Harbor Lights"))
        val d = TestHost.next(list, SeriesDetailsActivityMobile::class.java)
        val seasons = d.list(R.id.recyclerSeasons)
        val episodes = d.list(R.id.recyclerEpisodes)
        // The phone labels seasons "Season - N" and shows the chosen one upper-cased in the
        // banner.
        assertSoon(listOf("Season - 1", "Season - 2")) { seasons.rows() }
        assertSoon(harborS1) { episodes.rows() }
        assertEquals("SEASON - 1", d.findViewById<TextView>(R.id.txtBannerTitle).text.toString())

        tap(seasons.row("Season - 2"))
        assertSoon(3) { episodes.childCount }
        tap(episodes.row("S02E01")) // focusable in touch mode: the first tap focuses the row
        tap(episodes.row("S02E01"))
        assertEquals("http://iptv.example:8880/series/demo/demo123/3121.mkv", started(d, PlayerActivity::class.java).getStringExtra("url"))
    }

    @Test fun phoneRefreshKeepsTheChosenCategory() {
        val a = openFromDashboard(R.id.btnSeries, SeriesActivityMobile::class.java)
        val grid = a.list(R.id.recyclerChannels)
        assertSoon(menu) { a.list(R.id.recyclerCategories).rows() }
        a.list(R.id.recyclerCategories).row("Drama").performClick()
        val drama = listOf("Night Shift Stories", "Harbor Lights")
        assertSoon(drama) { grid.rows() }
        // The adapter from before the refresh is kept so the wait below can tell that a reload
        // happened. Without that wait, the Drama check could pass on the old rows.
        val shown = grid.adapter
        // What a pull-down calls (the layout's spinner never ends under Robolectric).
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(a.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(TestHost.waitFor { grid.adapter !== shown })
        assertSoon(drama) { grid.rows() }
        assertEquals("Drama", a.findViewById<TextView>(R.id.txtCategory).text.toString())
    }

    @Test fun favouritesAndHistoryAreKeptPerMediaType() {
        // Favourite and history entries are stored for MediaType.MOVIE with id 301. The series
        // menu must still read (0) for both and still offer Add to Favorites, so entries of
        // another media type are not counted.
        MediaFavoritesManager.toggleFavorite(TestHost.context, MediaType.MOVIE, 301)
        MediaHistoryManager.add(TestHost.context, MediaType.MOVIE, 301)
        val a = openFromDashboard(R.id.btnSeries, SeriesActivityMobile::class.java)
        assertSoon(menu) { a.list(R.id.recyclerCategories).rows() }
        a.list(R.id.recyclerChannels).row("Night Shift").performLongClick()
        assertEquals(listOf("📺 Open Series", "❤️ Add to Favorites", "ℹ Details", "❌ Cancel"), options().rows())
    }

    @Test fun seriesCacheExpiresAfterFifteenMinutes() {
        TestHost.start(tv = true)
        // The list is launched directly rather than from the dashboard, so the login prefs are
        // written here first.
        TestHost.logIn()
        SeriesCache.save(listOf(Series("Cached Show", 999, null, "20")))
        // At 14 minutes old the saved copy is within the limit, so the one cached show is
        // displayed instead of the panel's list.
        SeriesCache.lastUpdate -= 14 * 60_000
        val cached = TestHost.launch(SeriesActivity::class.java).list(R.id.recyclerChannels)
        assertSoon(listOf("Cached Show")) { cached.rows() }

        // Two more minutes make it 16 minutes old, so the list is fetched from the panel again and
        // its three series replace the cache.
        SeriesCache.lastUpdate -= 2 * 60_000
        val fresh = TestHost.launch(SeriesActivity::class.java).list(R.id.recyclerChannels)
        assertSoon(listOf("Night Shift Stories", "Harbor Lights", "Wild Planet Diaries")) { fresh.rows() }
        assertEquals(3, SeriesCache.series.size)
    }
}
