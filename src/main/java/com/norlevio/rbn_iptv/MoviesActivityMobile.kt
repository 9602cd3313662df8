/*
 * Shows a movie catalogue as a four-column grid beside a category menu, loading both from the
 * server with the user and pass taken from the launching intent or saved preferences. loadMovies
 * fetches the full list into allMovies and tallies per-category counts. It then calls
 * refreshCurrentCategory, which redraws the grid for currentCategoryId and calls loadCategories to
 * rebuild the menu with four local entries ahead of the server's. Choosing a menu entry stores its
 * id and routes to a favorites, history, newest, search or plain category view. Each of these
 * filters allMovies and hands the result to showMovies. Favorite and history changes made from the
 * long-press menu replay the current view, so the grid and the counts follow them.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivityMobile : AppCompatActivity() {

    private lateinit var recyclerMovies: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var txtCategory: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Reassigned each time the search dialog opens; the text watcher updates whichever adapter the
     * latest dialog created.
     */
    private lateinit var movieSearchAdapter: MovieSearchAdapterMobile

    /**
     * Kept so that picking a search result and onDestroy can dismiss the open dialog; null until
     * the dialog is first shown.
     */
    private var searchDialog: AlertDialog? = null

    /**
     * Set in onCreate before any request; both go into every API call and every stream URL built
     * here.
     */
    private lateinit var user: String
    private lateinit var pass: String

    /**
     * Last list the server returned; every view filters this, so before the first successful
     * response all views are empty.
     */
    private var allMovies: List<Channel> = emptyList()
    /**
     * Empty until a menu entry is chosen; refreshCurrentCategory replays whichever id is stored
     * here.
     */
    private var currentCategoryId = ""

    /**
     * Movie count per category_id, rebuilt on each successful movie load and read by
     * loadCategories; movies in categories 5, 5 and 7 give 5 to 2 and 7 to 1.
     */
    private var categoryCountMap: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies_mobile)

        recyclerMovies = findViewById(R.id.recyclerChannels)
        recyclerCategories = findViewById(R.id.recyclerCategories)
        txtCategory = findViewById(R.id.txtCategory)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Only allow pull-to-refresh when both lists are scrolled to the top
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            recyclerCategories.canScrollVertically(-1) || recyclerMovies.canScrollVertically(-1)
        }

        txtCategory.text = "All Movies"
        // Movies fill a four-column grid; categories are a single vertical list.
        recyclerMovies.layoutManager = GridLayoutManager(this, 4)
        recyclerCategories.layoutManager = LinearLayoutManager(this)
        // Disables item animations on the category list, whose adapter is replaced on every menu
        // reload.
        recyclerCategories.itemAnimator = null

        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        // Intent extras win; otherwise the saved preference is used, and an empty string if
        // neither exists.
        user = intent.getStringExtra("user") ?: prefs.getString("user", "") ?: ""
        pass = intent.getStringExtra("pass") ?: prefs.getString("pass", "") ?: ""

        // A pull refetches the whole movie list, which in turn redraws the current view and the
        // menu.
        swipeRefresh.setOnRefreshListener { loadMovies() }

        loadMovies()
    }

    /**
     * Fetches the full movie list asynchronously; every outcome stops the refresh spinner, and
     * only a successful response replaces allMovies.
     */
    private fun loadMovies() {

        RetrofitClient.instance.getMovies(user, pass)
            .enqueue(object : Callback<List<Channel>> {

                override fun onResponse(
                    call: Call<List<Channel>>,
                    response: Response<List<Channel>>
                ) {

                    // On an error status the grid and menu stay as they were.
                    if (!response.isSuccessful) {
                        swipeRefresh.isRefreshing = false
                        Toast.makeText(this@MoviesActivityMobile, "Server Error (${response.code()})", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // A null body counts as an empty catalogue; the same list is also handed to
                    // GlobalSearchRepository.
                    allMovies = response.body() ?: emptyList()
                    GlobalSearchRepository.addMovies(allMovies)

                    swipeRefresh.isRefreshing = false

                    // Counts must be rebuilt before refreshCurrentCategory, because the
                    // loadCategories call inside it reads this map.
                    categoryCountMap = allMovies
                        .groupingBy { it.category_id }
                        .eachCount()

                    // The chosen category is shown again (all movies at first).
                    refreshCurrentCategory()
                }

                override fun onFailure(call: Call<List<Channel>>, t: Throwable) {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this@MoviesActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Rebuilds the whole category menu and is called on each resume and after every redraw. If it
     * runs before the first movie response, server categories and Recently Added show 0 until the
     * movies arrive and it runs again.
     */
    private fun loadCategories() {

        RetrofitClient.instance.getMovieCategories(user, pass)
            .enqueue(object : Callback<List<Category>> {

                override fun onResponse(
                    call: Call<List<Category>>,
                    response: Response<List<Category>>
                ) {

                    // A null body still yields a menu holding the four local entries.
                    val categories =
                        response.body()?.toMutableList() ?: mutableListOf()

                    // Local entries take positions 0 to 3 in this order, pushing the server
                    // categories below them.
                    categories.add(
                        0,
                        Category(
                            "search",
                            "🔍 Search",
                            0
                        )
                    )

                    categories.add(
                        1,
                        Category(
                            "recent_added",
                            "🎬 Recently Added",
                            0
                        )
                    )

                    categories.add(
                        2,
                        Category(
                            "favorites",
                            "⭐ Favorites",
                            0
                        )
                    )

                    categories.add(
                        3,
                        Category(
                            "continue",
                            "🕒 Continue Watching",
                            0
                        )
                    )

                    // Favorite and history counts come from local storage, not from allMovies, so
                    // a count can exceed the number of movies those views then show.
                    val continueCount =
                        MediaHistoryManager.getHistory(
                            this@MoviesActivityMobile,
                            MediaType.MOVIE
                        ).size

                    val favoriteCount =
                        MediaFavoritesManager.getFavorites(
                            this@MoviesActivityMobile,
                            MediaType.MOVIE
                        ).size

                    for (category in categories) {

                        when (category.category_id) {

                            "favorites" ->
                                category.count = favoriteCount

                            "continue" ->
                                category.count = continueCount

                            "recent_added" ->
                                category.count =
                                    minOf(300, allMovies.size)

                            "search" ->
                                category.count = 0

                            else -> {
                                // Server categories with no loaded movies show 0.
                                category.count =
                                    categoryCountMap[category.category_id] ?: 0
                            }
                        }
                    }

                    recyclerCategories.adapter =
                        CategoryAdapterMobile(categories) {

                            // The id is stored before dispatch so later refreshes replay this
                            // choice; a null id becomes an empty string.
                            currentCategoryId = it.category_id ?: ""
                            txtCategory.text = it.category_name

                            when (it.category_id) {

                                "favorites" ->
                                    showFavoriteMovies()

                                "search" ->
                                    showMovieSearchDialog()

                                "continue" ->
                                    showContinueWatching()

                                "recent_added" ->
                                    showRecentlyAdded()

                                else ->
                                    filterMovies(it.category_id)
                            }
                        }
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    Toast.makeText(this@MoviesActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Replaces the grid adapter with a new one for the given list; a tap plays the movie and a
     * long press opens the options dialog for it.
     */
    private fun showMovies(movies: List<Channel>) {

        recyclerMovies.adapter =
            MoviesAdapterMobile(
                movies
            ,

                onClick = { playMovie(it) },

                onLongClick = { movie ->

                    MediaOptionsDialog.show(
                        this,
                        MediaType.MOVIE,
                        movie.name,
                        movie.stream_id,
                        movie.stream_icon
                    ) { action ->

                        when (action) {

                            MediaAction.PLAY ->
                                playMovie(movie)

                            MediaAction.FAVORITE -> {

                                MediaFavoritesManager.toggleFavorite(
                                    this,
                                    MediaType.MOVIE,
                                    movie.stream_id
                                )

                                // Rerunning the current view drops a just-unfavorited movie from
                                // the Favorites grid and reloads the menu so its counts change.
                                refreshCurrentCategory()
                            }

                            MediaAction.REMOVE_HISTORY -> {

                                MediaHistoryManager.remove(
                                    this,
                                    MediaType.MOVIE,
                                    movie.stream_id
                                )

                                // Same replay, so a movie removed from history leaves the Continue
                                // Watching grid.
                                refreshCurrentCategory()
                            }

                            MediaAction.DETAILS -> {
                                openMovieDetails(movie)
                            }

                            else -> {}
                        }
                    }
                }
            )
    }

    private fun playMovie(movie: Channel) {

        // The stream URL combines the credentials, stream id and container extension, with mp4
        // used when no extension is given.
        val ext = movie.container_extension ?: "mp4"

        val url =
            "http://media.example:8880/movie/$user/$pass/${movie.stream_id}.$ext"

        // History is written before the player starts, so Continue Watching includes the movie on
        // return.
        MediaHistoryManager.add(
            this,
            MediaType.MOVIE,
            movie.stream_id
        )

        val intent =
            Intent(
                this,
                PlayerActivity::class.java
            )

        intent.putExtra("url", url)
        intent.putExtra("name", movie.name)
        intent.putExtra("is_vod", true)

        startActivity(intent)
    }

    /**
     * Builds the same URL as playMovie but records nothing in history; the details screen receives
     * name, icon, URL and stream id.
     */
    private fun openMovieDetails(movie: Channel) {

        val ext = movie.container_extension ?: "mp4"

        val url =
            "http://media.example:8880/movie/$user/$pass/${movie.stream_id}.$ext"

        val intent =
            Intent(
                this,
                MovieDetailsActivity::class.java
            )

        intent.putExtra("name", movie.name)

        intent.putExtra(
            "icon",
            movie.stream_icon
        )

        intent.putExtra("url", url)

        intent.putExtra(
            "stream_id",
            movie.stream_id
        )

        startActivity(intent)
    }

    private fun showContinueWatching() {

        val history =
            MediaHistoryManager.getHistory(
                this,
                MediaType.MOVIE
            )

        val movies =
            allMovies.filter {
                // History holds ids as strings, so each stream_id is converted before the lookup;
                // history ids with no movie in allMovies are skipped.
                history.contains(it.stream_id.toString())
            }

        showMovies(movies)
    }

    private fun showRecentlyAdded() {

        val movies =
            allMovies
                .sortedByDescending {
                    // Missing or non-numeric added values count as 0 and sort last; values 200,
                    // null and 150 come out as 200, 150, null.
                    it.added?.toLongOrNull() ?: 0L
                }
                .take(300)

        showMovies(movies)
    }

    private fun showFavoriteMovies() {

        val favorites =
            MediaFavoritesManager.getFavorites(
                this,
                MediaType.MOVIE
            )

        val movies =
            allMovies.filter {
                favorites.contains(it.stream_id.toString())
            }

        // The toast only informs; the empty grid is still shown.
        if (movies.isEmpty()) {

            Toast.makeText(
                this,
                "No Favorite Movies",
                Toast.LENGTH_SHORT
            ).show()
        }

        showMovies(movies)
    }

    /**
     * An id that matches no movie, including the initial empty id, shows the full catalogue
     * instead of an empty grid.
     */
    private fun filterMovies(categoryId: String?) {

        val movies = allMovies.filter {
            it.category_id == categoryId
        }

        showMovies(
            if (movies.isEmpty()) {
                allMovies
            } else {
                movies
            }
        )
    }

    /**
     * Builds a fresh search dialog each time it opens, with a live filter over allMovies and a
     * running result count.
     */
    private fun showMovieSearchDialog() {

        val view =
            layoutInflater.inflate(
                R.layout.dialog_search_glass_mobile,
                null
            )

        val edtSearch =
            view.findViewById<EditText>(
                R.id.edtSearch
            )

        val recyclerSearch =
            view.findViewById<RecyclerView>(
                R.id.recyclerSearch
            )

        val txtCount =
            view.findViewById<TextView>(
                R.id.txtCount
            )

        val btnClose =
            view.findViewById<ImageView>(
                R.id.btnClose
            )

        recyclerSearch.layoutManager =
            LinearLayoutManager(this)

        // Starts with the full list; choosing a result closes the dialog and opens the details
        // screen with the same extras as openMovieDetails, without recording history.
        movieSearchAdapter =
            MovieSearchAdapterMobile(
                this,
                allMovies
            ) { movie ->

                searchDialog?.dismiss()

                val ext =
                    movie.container_extension ?: "mp4"

                val url =
                    "http://media.example:8880/movie/$user/$pass/${movie.stream_id}.$ext"

                val intent =
                    Intent(
                        this,
                        MovieDetailsActivity::class.java
                    )

                intent.putExtra(
                    "name",
                    movie.name
                )

                intent.putExtra(
                    "icon",
                    movie.stream_icon
                )

                intent.putExtra(
                    "url",
                    url
                )

                intent.putExtra(
                    "stream_id",
                    movie.stream_id
                )

                startActivity(intent)
            }

        recyclerSearch.adapter =
            movieSearchAdapter

        txtCount.text =
            "${allMovies.size} Movies"

        edtSearch.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    // Case-insensitive substring match on the name: typing star keeps a movie
                    // named Lone Star, and blank or whitespace-only text restores all movies.
                    val filtered =
                        if (s.isNullOrBlank())
                            allMovies
                        else
                            allMovies.filter {
                                it.name.contains(
                                    s.toString(),
                                    ignoreCase = true
                                )
                            }

                    movieSearchAdapter.update(
                        filtered
                    )

                    txtCount.text =
                        "${filtered.size} Movies"
                }

                override fun afterTextChanged(
                    s: Editable?
                ) {}
            }
        )

        val dialog =
            AlertDialog
                .Builder(this)
                .setView(view)
                .create()

        // Stored before showing so the result click handler and onDestroy can reach this dialog.
        searchDialog = dialog

        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog
            .window
            ?.setBackgroundDrawableResource(
                android.R.color.transparent
            )

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // Focus goes to the search field once the dialog is visible.
        edtSearch.requestFocus()
    }

    /**
     * Redraws the grid for currentCategoryId, then reloads the menu so its counts follow. The
     * search id has no branch here, so it reaches filterMovies, finds no match and shows the whole
     * catalogue.
     */
    private fun refreshCurrentCategory() {

        when (currentCategoryId) {

            "favorites" ->
                showFavoriteMovies()

            "continue" ->
                showContinueWatching()

            "recent_added" ->
                showRecentlyAdded()

            else ->
                filterMovies(
                    currentCategoryId
                )
        }

        loadCategories()
    }

    override fun onDestroy() {

        // Dismissed before the activity goes so its window is not left open.
        searchDialog?.dismiss()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Each return to this screen restarts the heartbeat and reports the Movies screen. It also
        // reloads the menu, so favorite and history counts pick up changes made while away.
        HeartbeatManager.start(this)

        HeartbeatManager.updateScreen("Movies")

        loadCategories()
    }
}
