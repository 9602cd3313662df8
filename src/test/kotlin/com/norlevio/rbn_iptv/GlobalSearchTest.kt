/*
 * Fills GlobalSearchRepository by opening the live, movie and series screens, then drives
 * GlobalSearchActivity. The chip clicked before typing decides which kinds are shown. Results come
 * grouped, with a header row for each kind. Opening a result starts either the player or the
 * series details, with the extras each needs.
 */
package com.norlevio.rbn_iptv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class GlobalSearchTest {
    @Before fun setUp() {
        TestHost.start(tv = true)
        TestHost.logIn()
    }

    /**
     * The chip is clicked before the text is set, and at least one row must then appear.
     */
    private fun search(query: String, chip: Int = R.id.btnAll): GlobalSearchActivity {
        val a = TestHost.launch(GlobalSearchActivity::class.java)
        a.findViewById<View>(chip).performClick()
        a.findViewById<EditText>(R.id.edtSearch).setText(query)
        assertTrue(TestHost.waitFor { a.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount > 0 })
        return a
    }

    private fun rows(a: GlobalSearchActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerSearch)
        // The wait's result is ignored; a row still unbound makes the !! below fail.
        TestHost.waitFor(2) { (0 until list.adapter!!.itemCount).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until list.adapter!!.itemCount).map {
            val v = list.findViewHolderForAdapterPosition(it)!!.itemView
            // A result row reads as title · type; a row with no txtTitle is taken as a group
            // header.
            v.findViewById<TextView>(R.id.txtTitle)?.let { t -> "${t.text} · ${v.findViewById<TextView>(R.id.txtType).text}" }
                ?: v.findViewById<TextView>(R.id.txtHeader).text.toString()
        }
    }

    private fun open(a: GlobalSearchActivity, row: Int) =
        a.findViewById<RecyclerView>(R.id.recyclerSearch).findViewHolderForAdapterPosition(row)!!.itemView.performClick()

    @Test fun findsWhatTheListScreensLoadedAndOpensIt() {
        GlobalSearchRepository.clear()
        // Cleared so the three screens fetch again and the index holds exactly what they load.
        LiveCache.clear(); MovieCache.clear(); SeriesCache.clear()
        listOf(LiveTvActivity::class.java, MoviesActivity::class.java, SeriesActivity::class.java).forEach { TestHost.launch(it) }
        // Launching each list screen is what adds its items to the index; 17 is the stub data's
        // total across the three screens.
        assertTrue(TestHost.waitFor { GlobalSearchRepository.getAll().size == 17 })

        var a = search("h")
        // Matching ignores case: World Report HD and Harbor Lights match h through HD and through
        // the capital H.
        assertEquals(listOf("📺 Live TV", "World Report HD · Live TV", "🎬 Movies", "Elephants Dream (2006) · Movie",
            "📺 Series", "Harbor Lights · Series", "Night Shift Stories · Series"), rows(a))
        a.findViewById<View>(R.id.btnSeries).performClick()
        // A header plus the two series.
        assertTrue(TestHost.waitFor { a.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount == 3 })
        assertEquals(listOf("📺 Series", "Harbor Lights · Series", "Night Shift Stories · Series"), rows(a))
        a.findViewById<EditText>(R.id.edtSearch).setText("zzz")
        assertTrue(TestHost.waitFor { a.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE })

        // Titles that start with the query rank above those that merely contain it.
        a = search("s", R.id.btnMovie)
        // Sintel and Spring start with s while the rest only contain it, and each group is in
        // alphabetical order.
        assertEquals(listOf("🎬 Movies", "Sintel (2010) · Movie", "Spring (2019) · Movie", "Cosmos Laundromat (2015) · Movie",
            "Elephants Dream (2006) · Movie", "Tears of Steel (2012) · Movie"), rows(a))
        // Row 0 is the header, so row 1 is the first result.
        open(a, 1)
        var next = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertEquals("http://iptv-server.example:8880/movie/demo/demo123/202.mkv", next.getStringExtra("url"))
        assertEquals("Sintel (2010)", next.getStringExtra("name"))
        assertTrue(next.getBooleanExtra("is_vod", false))
        // The search screen closes once a result opens.
        assertTrue(a.isFinishing)

        a = search("sports", R.id.btnLive)
        open(a, 1)
        next = shadowOf(a).nextStartedActivity
        assertEquals("http://iptv-server.example:8880/live/demo/demo123/104.ts", next.getStringExtra("url"))
        assertEquals("Sports One", next.getStringExtra("name"))
        // Live results are sent without the VOD flag.
        assertFalse(next.getBooleanExtra("is_vod", false))

        a = search("harbor")
        open(a, 1)
        next = shadowOf(a).nextStartedActivity
        // A series opens its details screen with its id instead of the player.
        assertEquals(SeriesDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("302", next.getStringExtra("series_id"))
    }
}
