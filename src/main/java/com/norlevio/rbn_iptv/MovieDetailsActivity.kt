/*
 * Shows one movie from intent extras, then fills in rating, description, year, genres and runtime
 * from two chained TMDB requests. A title search's first hit supplies the id for a details lookup.
 * Poster, play and favorite controls are wired at once and never wait for either request. Play
 * opens PlayerActivity flagged as VOD, and the favorite star is redrawn after each toggle.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MovieDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_details)

        // Missing extras leave name, icon and url null, and both ids fall back to 0, so a movie
        // with no stream_id is favorited under id 0.
        val name = intent.getStringExtra("name")
        val icon = intent.getStringExtra("icon")
        val url = intent.getStringExtra("url")
        val streamId = intent.getIntExtra("stream_id", 0)
        val tmdbId = intent.getIntExtra("tmdb_id", 0)
        Log.d("TMDB", "Received TMDB ID = $tmdbId")

        val title = findViewById<TextView>(R.id.title)
        val poster = findViewById<ImageView>(R.id.poster)
        val playBtn = findViewById<Button>(R.id.playBtn)
        val favBtn = findViewById<ImageView>(R.id.favBtn)
        val backgroundPoster = findViewById<ImageView>(R.id.backgroundPoster)

        title.text = name

        // === TMDB: Clean Movie Name ===
        val cleanTitle = TmdbHelper.cleanMovieTitle(name ?: "")

        // === TMDB: Get description, year, rating (Search API) ===
        val searchCall = TmdbRetrofitClient.instance
            .searchMovie(Constants.TMDB_API_KEY, cleanTitle)

        // The query is the cleaned title, or a cleaned empty string when name is null. Retrofit
        // posts callbacks to the main thread, so views are updated directly inside them.
        searchCall.enqueue(object : Callback<TmdbSearchResponse> {

            override fun onResponse(
                call: Call<TmdbSearchResponse>,
                response: Response<TmdbSearchResponse>
            ) {

                Log.d("TMDB_DETAILS", "HTTP = ${response.code()}")

                // A non-2xx search or an empty result list stops here, leaving only the intent
                // name and poster on screen.
                if (!response.isSuccessful) return

                val movie = response.body()?.results?.firstOrNull() ?: return

                // SHOW IMMEDIATELY
                val txtRating = findViewById<TextView>(R.id.txtRating)
                val txtDescription = findViewById<TextView>(R.id.txtDescription)
                txtRating.text = "⭐ ${movie.voteAverage}"
                txtDescription.text = movie.overview ?: "No description"

                // A releaseDate of "2010-07-16" gives "2010", so the title becomes "Title (2010)";
                // a null date keeps the intent name.
                val year = movie.releaseDate?.take(4).orEmpty()
                if (year.isNotEmpty()) {
                    title.text = "${movie.title} ($year)"
                }

                // === TMDB: Fetch Runtime + Genre ===
                val detailsCall = TmdbRetrofitClient.instance
                    .getMovieDetails(movie.id, Constants.TMDB_API_KEY)

                // Details are requested only after a search hit, keyed by that hit's TMDB id; by
                // then the rating and description are already shown.
                detailsCall.enqueue(object : Callback<TmdbMovieDetails> {

                    override fun onResponse(
                        call: Call<TmdbMovieDetails>,
                        response: Response<TmdbMovieDetails>
                    ) {

                        Log.d("TMDB_DETAILS", "HTTP = ${response.code()}")
                        Log.d("TMDB_DETAILS", "Successful = ${response.isSuccessful}")

                        val details = response.body()

                        Log.d("TMDB_DETAILS", "Body = $details")

                        if (details == null) {
                            Log.e("TMDB_DETAILS", "Response body is NULL")
                            return
                        }

                        Log.d("TMDB_DETAILS", "Runtime = ${details.runtime}")
                        Log.d("TMDB_DETAILS", "Genres = ${details.genres}")

                        // Action and Drama give "Action • Drama". An empty genre list gives an
                        // empty label, and a null runtime shows "0 min".
                        val genre = details.genres.joinToString(" • ") { it.name }

                        findViewById<TextView>(R.id.txtGenre).text = genre
                        findViewById<TextView>(R.id.txtDuration).text =
                            "${details.runtime ?: 0} min"

                    }

                    override fun onFailure(call: Call<TmdbMovieDetails>, t: Throwable) {
                        Log.e("TMDB", "Movie Details Failed", t)
                    }
                })
            }

            override fun onFailure(call: Call<TmdbSearchResponse>, t: Throwable) {
                Log.e("TMDB", "Search Failed", t)
            }
        })

        // Load poster
        Glide.with(this).load(icon).into(poster)
        Glide.with(this).load(icon).centerCrop().into(backgroundPoster)

        // Play button
        playBtn.setOnClickListener {
            val i = Intent(this, PlayerActivity::class.java)
            i.putExtra("url", url)
            i.putExtra("name", name)
            // The player gets this screen's url and name plus is_vod set to true.
            i.putExtra("is_vod", true)
            startActivity(i)
        }

        // The star is drawn once from stored state before any click, then redrawn after every
        // toggle so it follows the new state.
        updateFavIcon(favBtn, streamId)

        favBtn.setOnClickListener {
            MediaFavoritesManager.toggleFavorite(this, MediaType.MOVIE, streamId)
            updateFavIcon(favBtn, streamId)
        }

        // Focus highlight for Play button (TV)
        playBtn.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // When focused, the button grows by 10% over 150 ms and is raised; losing focus
                // restores both scale and elevation.
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                v.elevation = 24f
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                v.elevation = 0f
            }
        }

        // Auto-focus Play button for TV
        playBtn.postDelayed({ playBtn.requestFocus() }, 150)
    }

    /**
     * Picks the built-in filled or empty star according to MediaFavoritesManager's MOVIE entry for
     * this id.
     */
    private fun updateFavIcon(btn: ImageView, id: Int) {
        if (MediaFavoritesManager.isFavorite(this, MediaType.MOVIE, id))
            btn.setImageResource(android.R.drawable.btn_star_big_on)
        else
            btn.setImageResource(android.R.drawable.btn_star_big_off)
    }
}
