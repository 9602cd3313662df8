/*
 * TV screen for browsing movies. It loads the VOD list from MovieCache or the server, derives
 * per-category counts, shows a poster grid, then fetches categories and puts four local rows
 * (search, recently added, favorites, continue watching) in front. A category click records
 * currentCategoryId and picks a filter. After a favorite or history change from the long-press
 * menu, refreshCurrentCategory reapplies that filter and reloads categories so the counts update.
 * Playing a movie or opening its details builds the stream URL from the saved credentials. D-pad
 * left, right and down move focus between the list, the grid and the search results.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * TV twin of MoviesActivityMobile (D-pad, refresh button, MovieCache).
 */
class MoviesActivity : AppCompatActivity() {

    private lateinit var recyclerMovies: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtCategory: TextView
    private lateinit var btnRefresh: ImageView

    private lateinit var user: String
    private lateinit var pass: String

    /**
     * Full list from the last load. Every filter and the search dialog work on it, and onResume
     * uses its emptiness to tell whether a load has finished.
     */
    private var allMovies: List<Channel> = emptyList()
    /**
     * Empty until a category is clicked. An early refresh therefore runs filterMovies(""), which
     * shows all movies unless some have an empty category id.
     */
    private var currentCategoryId = ""
    /**
     * Maps category_id to the number of movies. For example, three movies in "5" and one in "7"
     * give {"5"=3, "7"=1}.
     */
    private var categoryCountMap: Map<String, Int> = emptyMap()

    /**
     * Held so onDestroy can dismiss a search dialog that is still open.
     */
    private var searchDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        recyclerMovies = findViewById(R.id.recyclerChannels)
        recyclerCategories = findViewById(R.id.recyclerCategories)
        progressBar = findViewById(R.id.progressBar)
        txtCategory = findViewById(R.id.txtCategory)
        btnRefresh = findViewById(R.id.btnRefresh)

        // Focus grows the icon to 120% over 150 ms and raises alpha from 0.8 to 1.
        btnRefresh.setOnFocusChangeListener { view, hasFocus ->
            view.animate().scaleX(if (hasFocus) 1.20f else 1f).scaleY(if (hasFocus) 1.20f else 1f)
                .setDuration(150).start()
            view.alpha = if (hasFocus) 1.0f else 0.8f
        }

        recyclerMovies.layoutManager = TvGridLayoutManager(this, 4)
        recyclerCategories.layoutManager = LinearLayoutManager(this)
        // Without an animator, notifyItemChanged from CategoryAdapter swaps the highlight
        // instantly instead of cross-fading rows.
        recyclerCategories.itemAnimator = null

        recyclerMovies.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // 8 px on each side leaves 16 px between neighbouring posters.
                outRect.set(8, 8, 8, 8)
            }
        })

        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        // Intent extras from the dashboard win. Preferences are the fallback, and an empty string
        // is the last resort.
        user = intent.getStringExtra("user") ?: prefs.getString("user", "") ?: ""
        pass = intent.getStringExtra("pass") ?: prefs.getString("pass", "") ?: ""

        txtCategory.text = "All Movies"

        btnRefresh.setOnClickListener {
            // The button stays disabled until one of loadMovies's callbacks re-enables it and
            // resets the rotation.
            btnRefresh.isEnabled = false
            btnRefresh.animate().rotationBy(360f).setDuration(700).start()
            Toast.makeText(this, "Refreshing Movies...", Toast.LENGTH_SHORT).show()
            MovieCache.clear()
            loadMovies()
        }

        setupNavigation()

        loadMovies()
    }

    private fun setupNavigation() {

        // Categories -> grid
        recyclerCategories.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Posted so focus moves after any pending layout. If item 0 has no view yet, focus
                // stays where it is. Returning true consumes the key.
                recyclerMovies.post {
                    recyclerMovies.layoutManager?.findViewByPosition(0)?.requestFocus()
                }
                true
            } else false
        }

        // Grid -> categories
        recyclerMovies.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Always jumps to the first category row, not the one last selected.
                recyclerCategories.post {
                    recyclerCategories.layoutManager?.findViewByPosition(0)?.requestFocus()
                }
                true
            } else false
        }
    }

    private fun loadMovies() {

        if (MovieCache.loaded && !MovieCache.expired()) {
            // toList copies the cached entries, so later changes to MovieCache.movies don't alter
            // allMovies.
            onMoviesLoaded(MovieCache.movies.toList())
            return
        }

        progressBar.visibility = View.VISIBLE

        RetrofitClient.instance.getMovies(user, pass)
            .enqueue(object : Callback<List<Channel>> {

                override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {
                    progressBar.visibility = View.GONE
                    btnRefresh.isEnabled = true
                    btnRefresh.rotation = 0f

                    val body = response.body()
                    // A non-2xx status or empty body shows the HTTP code and leaves the cache and
                    // the current grid untouched.
                    if (!response.isSuccessful || body == null) {
                        Toast.makeText(this@MoviesActivity, "Server Error (${response.code()})", Toast.LENGTH_SHORT).show()
                        return
                    }

                    MovieCache.save(body)
                    onMoviesLoaded(body)
                }

                override fun onFailure(call: Call<List<Channel>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    btnRefresh.isEnabled = true
                    btnRefresh.rotation = 0f
                    Toast.makeText(this@MoviesActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun onMoviesLoaded(movies: List<Channel>) {
        allMovies = movies
        GlobalSearchRepository.addMovies(allMovies)
        // Counts are built before loadCategories runs, because its callback reads them for each
        // row.
        categoryCountMap = allMovies.groupingBy { it.category_id }.eachCount()
        showMovies(allMovies)
        loadCategories()
    }

    private fun loadCategories() {

        RetrofitClient.instance.getMovieCategories(user, pass)
            .enqueue(object : Callback<List<Category>> {

                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {

                    // An error status or unparsable body leaves only the four local rows below.
                    val categories = response.body()?.toMutableList() ?: mutableListOf()

                    // Indices 0 to 3 put the local rows ahead of the server's categories, in this
                    // order.
                    categories.add(0, Category("search", "🔍 Search", 0))
                    categories.add(1, Category("recent_added", "🎬 Recently Added", 0))
                    categories.add(2, Category("favorites", "⭐ Favorites", 0))
                    categories.add(3, Category("continue", "🕒 Continue Watching", 0))

                    val continueCount =
                        MediaHistoryManager.getHistory(this@MoviesActivity, MediaType.MOVIE).size
                    val favoriteCount =
                        MediaFavoritesManager.getFavorites(this@MoviesActivity, MediaType.MOVIE).size

                    for (category in categories) {
                        // Recently added is capped at 300 to match showRecentlyAdded. For example,
                        // 120 movies count 120 and 5000 count 300.
                        category.count = when (category.category_id) {
                            "favorites" -> favoriteCount
                            "continue" -> continueCount
                            "recent_added" -> minOf(300, allMovies.size)
                            "search" -> 0
                            else -> categoryCountMap[category.category_id] ?: 0
                        }
                    }

                    // A new adapter each time resets the highlight to row 0, whatever was selected
                    // before.
                    recyclerCategories.adapter =
                        CategoryAdapter(categories) {
                            currentCategoryId = it.category_id
                            txtCategory.text = it.category_name

                            when (it.category_id) {
                                "favorites" -> showFavoriteMovies()
                                "search" -> showMovieSearchDialog()
                                "continue" -> showContinueWatching()
                                "recent_added" -> showRecentlyAdded()
                                else -> filterMovies(it.category_id)
                            }
                        }

                    recyclerCategories.post {
                        recyclerCategories.layoutManager?.findViewByPosition(0)?.requestFocus()
                    }
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    Toast.makeText(this@MoviesActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun showMovies(movies: List<Channel>) {

        recyclerMovies.adapter =
            MoviesAdapterMobile(
                movies,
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
                            MediaAction.PLAY -> playMovie(movie)

                            // Favorite toggles and history removals redraw the current category
                            // and recount rows through refreshCurrentCategory.
                            MediaAction.FAVORITE -> {
                                MediaFavoritesManager.toggleFavorite(this, MediaType.MOVIE, movie.stream_id)
                                refreshCurrentCategory()
                            }

                            MediaAction.REMOVE_HISTORY -> {
                                MediaHistoryManager.remove(this, MediaType.MOVIE, movie.stream_id)
                                refreshCurrentCategory()
                            }

                            MediaAction.DETAILS -> openMovieDetails(movie)

                            else -> {}
                        }
                    }
                },
                layout = R.layout.item_movie
            )
    }

    /**
     * The path is user, pass, stream_id and extension. For example, stream_id 42 with no
     * container_extension ends in /42.mp4.
     */
    private fun movieUrl(movie: Channel): String =
        "http://media.example:8880/movie/$user/$pass/${movie.stream_id}.${movie.container_extension ?: "mp4"}"

    private fun playMovie(movie: Channel) {

        // Recorded before the player starts, so Continue Watching already lists the movie when the
        // user comes back.
        MediaHistoryManager.add(this, MediaType.MOVIE, movie.stream_id)

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("url", movieUrl(movie))
        intent.putExtra("name", movie.name)
        intent.putExtra("is_vod", true)
        startActivity(intent)
    }

    private fun openMovieDetails(movie: Channel) {

        val intent = Intent(this, MovieDetailsActivity::class.java)
        intent.putExtra("name", movie.name)
        intent.putExtra("icon", movie.stream_icon)
        intent.putExtra("url", movieUrl(movie))
        intent.putExtra("stream_id", movie.stream_id)
        startActivity(intent)
    }

    private fun showContinueWatching() {
        val history = MediaHistoryManager.getHistory(this, MediaType.MOVIE)
        // History holds ids as strings, hence toString. Results keep allMovies order, not viewing
        // order.
        showMovies(allMovies.filter { history.contains(it.stream_id.toString()) })
    }

    private fun showRecentlyAdded() {
        // Missing or non-numeric added values count as 0 and sort last. The 300 cap matches the
        // count shown on the row.
        showMovies(allMovies.sortedByDescending { it.added?.toLongOrNull() ?: 0L }.take(300))
    }

    private fun showFavoriteMovies() {

        val favorites = MediaFavoritesManager.getFavorites(this, MediaType.MOVIE)
        val movies = allMovies.filter { favorites.contains(it.stream_id.toString()) }

        // An empty result still replaces the grid, leaving it blank after the toast.
        if (movies.isEmpty()) {
            Toast.makeText(this, "No Favorite Movies", Toast.LENGTH_SHORT).show()
        }

        showMovies(movies)
    }

    private fun filterMovies(categoryId: String) {
        val movies = allMovies.filter { it.category_id == categoryId }
        // A category with no loaded movies shows the full list instead of an empty grid.
        showMovies(if (movies.isEmpty()) allMovies else movies)
    }

    private fun showMovieSearchDialog() {

        val dialog = Dialog(this)
        searchDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_search_glass)
        // 55% of the screen width, for example 1056 px on a 1920 px display, with height following
        // the content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.55).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val edtSearch = dialog.findViewById<EditText>(R.id.edtSearch)
        val recyclerSearch = dialog.findViewById<RecyclerView>(R.id.recyclerSearch)
        val txtCount = dialog.findViewById<TextView>(R.id.txtCount)
        val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)

        recyclerSearch.layoutManager = LinearLayoutManager(this)

        // Search covers allMovies, not just the current category. Picking a result closes the
        // dialog before opening details.
        val movieSearchAdapter =
            MovieSearchAdapter(this, allMovies) { movie ->
                dialog.dismiss()
                openMovieDetails(movie)
            }

        recyclerSearch.adapter = movieSearchAdapter
        txtCount.text = "${allMovies.size} Movies"

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimmed, case-insensitive substring match on the name. A blank query restores
                // the full list and count.
                val query = s.toString().trim()
                val filtered =
                    if (query.isEmpty()) allMovies
                    else allMovies.filter { it.name.contains(query, true) }
                movieSearchAdapter.update(filtered)
                txtCount.text = "${filtered.size} Movies"
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        btnClose.setOnClickListener { dialog.dismiss() }

        // D-pad down from the text field moves focus to the first result once it is laid out.
        edtSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                recyclerSearch.post {
                    recyclerSearch.layoutManager?.findViewByPosition(0)?.requestFocus()
                }
                true
            } else false
        }

        dialog.show()
        edtSearch.requestFocus()
    }

    private fun refreshCurrentCategory() {
        // "search" has no branch of its own. It falls to filterMovies, which normally matches
        // nothing and so shows every movie.
        when (currentCategoryId) {
            "favorites" -> showFavoriteMovies()
            "continue" -> showContinueWatching()
            "recent_added" -> showRecentlyAdded()
            else -> filterMovies(currentCategoryId)
        }
        // Reloads categories so the favorite and history counts reflect the change. This also
        // rebuilds the list adapter.
        loadCategories()
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        searchDialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        HeartbeatManager.start(this)
        HeartbeatManager.updateScreen("Movies")
        // Recounts rows on return, for example after the player adds to history. Skipped while
        // allMovies is still empty.
        if (allMovies.isNotEmpty()) loadCategories()
    }
}
