/*
 * Drives the movie details screen under Robolectric with a logged-in test host, opening it with
 * the same extras the movie list sends. One case checks the fetched details, the favorite toggle
 * and the hand-off to the player. The other checks that a title the lookup cannot match keeps the
 * name it was given and leaves the detail fields blank.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MovieDetailsTest {
    @Before fun setUp() {
        TestHost.start()
        TestHost.logIn()
    }

    // The extras MoviesActivity.openMovieDetails passes for a panel movie.
    private fun open(name: String, id: Int, icon: String): MovieDetailsActivity = TestHost.launch(
        MovieDetailsActivity::class.java,
        Intent(TestHost.context, MovieDetailsActivity::class.java)
            .putExtra("name", name).putExtra("icon", "http://iptv-server.example:8880/images/$icon.png")
            .putExtra("url", "http://media.example:8880/movie/demo/demo123/$id.mkv").putExtra("stream_id", id)
    )

    private fun text(a: MovieDetailsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Returns the resource id the favorite button's drawable was created from, so the off and on
     * stars can be told apart by id.
     */
    private fun star(a: MovieDetailsActivity) =
        shadowOf(a.findViewById<ImageView>(R.id.favBtn).drawable).createdFromResId

    @Test fun tmdbDetailsFavoriteAndPlay() {
        val a = open("Sintel (2010)", 202, "sintel")
        // Details arrive asynchronously, so the test waits for the duration label to fill before
        // it reads any field.
        assertTrue(TestHost.waitFor { text(a, R.id.txtDuration) == "15 min" })
        assertEquals("Sintel (2010)", text(a, R.id.title))
        assertEquals("⭐ 7.0", text(a, R.id.txtRating))
        assertEquals("A lonely girl searches the world for the baby dragon she rescued and lost.", text(a, R.id.txtDescription))
        assertEquals("Animation • Fantasy", text(a, R.id.txtGenre))

        assertEquals(android.R.drawable.btn_star_big_off, star(a))
        a.findViewById<ImageView>(R.id.favBtn).performClick()
        // Favorites are kept as stream-id strings, so id 202 shows up as "202", and a second click
        // empties the set again.
        assertEquals(setOf("202"), MediaFavoritesManager.getFavorites(a, MediaType.MOVIE))
        assertEquals(android.R.drawable.btn_star_big_on, star(a))
        a.findViewById<ImageView>(R.id.favBtn).performClick()
        assertEquals(emptySet<String>(), MediaFavoritesManager.getFavorites(a, MediaType.MOVIE))

        a.findViewById<TextView>(R.id.playBtn).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("http://media.example:8880/movie/demo/demo123/202.mkv", play.getStringExtra("url"))
        assertEquals("Sintel (2010)", play.getStringExtra("name"))
        assertTrue(play.getBooleanExtra("is_vod", false))
    }

    @Test fun unknownTitleKeepsProviderNameAndPoster() {
        val a = open("Spring (2019)", 204, "spring")
        // Waiting for both the lookup's HTTP 200 log line and a poster drawable means the response
        // has been handled before anything is checked.
        assertTrue(TestHost.waitFor {
            ShadowLog.getLogsForTag("TMDB_DETAILS").any { it.msg == "HTTP = 200" } &&
                a.findViewById<ImageView>(R.id.poster).drawable != null
        })
        // The condition never holds, so the wait runs its full time, which gives any late update
        // the chance to overwrite the fields.
        TestHost.waitFor(1) { false }
        assertEquals("Spring (2019)", text(a, R.id.title))
        // Joining the three fields checks in one assertion that rating, genre and duration all
        // stayed empty.
        assertEquals("", text(a, R.id.txtRating) + text(a, R.id.txtGenre) + text(a, R.id.txtDuration))
    }
}
