/*
 * Shows a remote-driven series browser, with a category list on the left and a four-column grid on
 * the right, filled from a cached or freshly downloaded series list. loadSeries either reuses the
 * cache or fetches from the server. It sets allSeries and categoryCountMap, shows the grid, and
 * only then calls loadCategories, whose per-category counts read those two fields. Picking a
 * category stores currentCategoryId and swaps the grid adapter for a filtered list. Long-press
 * actions that change favorites or history call refreshCurrentCategory, which rebuilds both the
 * grid and the category counts.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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

class SeriesActivity : AppCompatActivity() {

    private lateinit var recyclerSeries: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtCategory: TextView
    private lateinit var btnRefresh: ImageView

    /**
     * Filled in onCreate before loadSeries runs, and sent with every series and category request
     * and to the details screen.
     */
    private lateinit var user: String
    private lateinit var pass: String

    /**
     * The list that every category view filters. When it comes from the network it is deduplicated
     * by series_id; on the cache path it is used exactly as stored.
     */
    private var allSeries: List<Series> = emptyList()
    /**
     * Stays "" until a category is picked. A refreshCurrentCategory call with "" goes to
     * filterSeries(""), which matches only series whose category_id is "" and otherwise falls back
     * to the full list.
     */
    private var currentCategoryId: String = ""
    /**
     * Maps category_id to its series count. For example, three series in "12" and one in "7" give
     * {"12"=3, "7"=1}; a server category that is missing here is shown with count 0.
     */
    private var categoryCountMap: Map<String, Int> = emptyMap()

    /**
     * A new dialog and adapter are built on each showSearchDialog call, so these hold only the
     * most recent search.
     */
    private lateinit var searchDialog: Dialog
    private lateinit var seriesSearchAdapter: SeriesSearchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        recyclerSeries = findViewById(R.id.recyclerChannels)
        recyclerCategories = findViewById(R.id.recyclerCategories)
        progressBar = findViewById(R.id.progressBar)
        txtCategory = findViewById(R.id.txtCategory)
        btnRefresh = findViewById(R.id.btnRefresh)

        // Focus Animation for Refresh Button
        btnRefresh.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // A focused button grows by 20% over 150 ms and turns fully opaque; losing focus
                // restores its size at 80% opacity, so the remote's focus position stays visible.
                view.animate().scaleX(1.20f).scaleY(1.20f).setDuration(150).start()
                view.alpha = 1.0f
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.alpha = 0.8f
            }
        }

        // SERIES USES 4 COLUMN GRID
        recyclerSeries.layoutManager = TvGridLayoutManager(this, 4)

        recyclerCategories.layoutManager = LinearLayoutManager(this)

        // Spacing between grid items
        recyclerSeries.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Adds 8 px on every side of each item, so neighbouring cards end up 16 px apart.
                outRect.set(8, 8, 8, 8)
            }
        })

        // Empty placeholder adapters give both lists an adapter before any data arrives;
        // showSeries and loadCategories later replace them.
        recyclerSeries.adapter = SeriesAdapter(
            emptyList(),
            onClick = {},
            onLongClick = {}
        )

        recyclerCategories.adapter = CategoryAdapter(emptyList()) {}

        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        // Intent extras take priority over saved preferences; if both are missing, empty strings
        // are sent to the server.
        user = intent.getStringExtra("user") ?: prefs.getString("user", "") ?: ""
        pass = intent.getStringExtra("pass") ?: prefs.getString("pass", "") ?: ""


        txtCategory.text = "All Series"

        loadSeries()

        // Refresh Click Listener
        btnRefresh.setOnClickListener {
            // The button is re-enabled, and its rotation reset to 0, in the onResponse and
            // onFailure callbacks of loadSeries.
            btnRefresh.isEnabled = false

            btnRefresh.animate()
                .rotationBy(360f)
                .setDuration(700)
                .start()

            Toast.makeText(this, "Refreshing Series...", Toast.LENGTH_SHORT).show()

            // The cache is cleared before loadSeries performs its cache check.
            SeriesCache.clear()
            loadSeries()
        }

        setupNavigation()
    }

    private fun setupNavigation() {

        // LEFT -> RIGHT (Categories → Series Grid)
        recyclerCategories.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            ) {

                // post waits until pending layout is done. If item 0 is not laid out,
                // findViewByPosition returns null and the safe call does nothing.
                recyclerSeries.post {
                    recyclerSeries.layoutManager?.findViewByPosition(0)?.requestFocus()
                }

                // Returning true consumes the key, so the default focus search does not also move
                // focus.
                true

            } else false
        }

        // RIGHT -> LEFT (Series Grid → Categories)
        recyclerSeries.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            ) {

                // This always jumps to the first category (Search once categories load), not to
                // the category currently selected.
                recyclerCategories.post {
                    recyclerCategories.layoutManager?.findViewByPosition(0)?.requestFocus()
                }

                true

            } else false
        }
    }

    private fun loadSeries() {

        // The cache is used only when it is both loaded and not expired; any other case falls
        // through to a network fetch.
        if (SeriesCache.loaded && !SeriesCache.expired()) {

            Log.d("SERIES_CACHE", "Using cache (${SeriesCache.series.size} series)")

            allSeries = SeriesCache.series
            GlobalSearchRepository.addSeries(allSeries)

            // Groups by category_id and counts each group; loadCategories reads this map for
            // server categories.
            categoryCountMap =
                allSeries.groupBy { it.category_id }
                    .mapValues { it.value.size }

            showSeries(allSeries)

            loadCategories()
            return
        }

        // The spinner appears only on the network path, and both callbacks hide it.
        progressBar.visibility = View.VISIBLE

        RetrofitClient.instance
            .getSeriesList(user, pass)
            .enqueue(object : Callback<List<Series>> {

                override fun onResponse(
                    call: Call<List<Series>>,
                    response: Response<List<Series>>
                ) {
                    progressBar.visibility = View.GONE
                    btnRefresh.isEnabled = true
                    btnRefresh.rotation = 0f

                    // On a non-2xx response the method returns after the toast, so the previous
                    // allSeries and grid stay in place and loadCategories is not called.
                    if (!response.isSuccessful) {
                        Log.e("SERIES_HTTP", "HTTP ${response.code()}")
                        Toast.makeText(this@SeriesActivity, "Server Error (${response.code()})", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val body = response.body()
                    if (body == null) {
                        Toast.makeText(this@SeriesActivity, "Empty Series List", Toast.LENGTH_SHORT).show()
                        return
                    }

                    Log.d("SERIES_HTTP", "Downloaded ${body.size} series")

                    // distinctBy keeps the first object for each series_id; for example, ids [5,
                    // 9, 5] become [5, 9], holding the first 5.
                    allSeries = body.distinctBy { it.series_id }

                    SeriesCache.save(allSeries)
                    GlobalSearchRepository.addSeries(allSeries)

                    categoryCountMap =
                        allSeries.groupBy { it.category_id }
                            .mapValues { it.value.size }

                    // Both fields are set before loadCategories, because the counts it computes
                    // read allSeries and categoryCountMap.
                    showSeries(allSeries)
                    loadCategories()
                }

                override fun onFailure(call: Call<List<Series>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    btnRefresh.isEnabled = true
                    btnRefresh.rotation = 0f
                    Log.e("SERIES_HTTP", "FAILED", t)
                    Toast.makeText(this@SeriesActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun loadCategories() {

        RetrofitClient.instance
            .getSeriesCategories(user, pass)
            .enqueue(object : Callback<List<Category>> {

                override fun onResponse(
                    call: Call<List<Category>>,
                    response: Response<List<Category>>
                ) {

                    // An unsuccessful response has a null body, which leaves only the four fixed
                    // entries below.
                    val categories = response.body() ?: emptyList()
                    val finalList = mutableListOf<Category>()

                    // These four fixed entries use ids that the click handler routes to special
                    // views, and the server's categories follow them in server order.
                    finalList.add(Category("search", "🔍 Search", 0))
                    finalList.add(Category("recent_added", "🔥 Recently Added", 0))
                    finalList.add(Category("recent", "🕒 Recently Watch", 0))
                    finalList.add(Category("favorites", "⭐ Favorite Series", 0))
                    finalList.addAll(categories)


                    val recentCount =
                        MediaHistoryManager.getHistory(this@SeriesActivity, MediaType.SERIES).size

                    val favoriteCount =
                        MediaFavoritesManager.getFavorites(this@SeriesActivity, MediaType.SERIES).size

                    // This overwrites the 0 given to each entry at construction. For example, 350
                    // series show 200 under Recently Added and 120 series show 120, matching
                    // take(200) in showRecentlyAddedSeries.
                    for (cat in finalList) {
                        when (cat.category_id) {
                            "search" -> cat.count = 0
                            "recent_added" -> cat.count = minOf(200, allSeries.size)
                            "recent" -> cat.count = recentCount
                            "favorites" -> cat.count = favoriteCount
                            else -> cat.count = categoryCountMap[cat.category_id] ?: 0
                        }
                    }

                    // A fresh adapter is built on every load, including from
                    // refreshCurrentCategory, and focus is then moved back to the first entry.
                    recyclerCategories.adapter =
                        CategoryAdapter(finalList) { category ->
                            currentCategoryId = category.category_id ?: ""

                            txtCategory.text = category.category_name

                            when (category.category_id) {
                                "recent_added" -> showRecentlyAddedSeries()
                                "recent" -> showRecentSeries()
                                "favorites" -> showFavoriteSeries()
                                "search" -> showSearchDialog()
                                else -> filterSeries(category.category_id)
                            }

                        }

                    // MOVE FOCUS TO FIRST CATEGORY
                    recyclerCategories.post {

                        val firstCategory = recyclerCategories.layoutManager?.findViewByPosition(0)
                        firstCategory?.requestFocus()

                    }
                }

                // On failure the category list keeps whatever adapter it had, which at first is
                // the empty placeholder, and the error shows.
                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    Toast.makeText(this@SeriesActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun showSeries(list: List<Series>) {

        // Each call builds a new adapter, so the grid's scroll position starts over for every
        // category switch or refresh.
        recyclerSeries.adapter =
            SeriesAdapter(
                list,
                onClick = { openSeries(it) },
                onLongClick = { series ->

                    MediaOptionsDialog.show(this,
                        MediaType.SERIES,
                        series.name,
                        series.series_id,
                        series.cover
                    ) { action ->
                        when (action) {
                            MediaAction.OPEN -> openSeries(series)

                            MediaAction.FAVORITE -> {
                                // After the toggle, refreshCurrentCategory redraws the grid, so
                                // under Favorites the series disappears or appears and the sidebar
                                // counts update.
                                MediaFavoritesManager.toggleFavorite(this,
                                    MediaType.SERIES,
                                    series.series_id
                                )
                                refreshCurrentCategory()
                            }

                            MediaAction.REMOVE_HISTORY -> {
                                // Removes the series from the viewing history, then redraws so the
                                // Recently Watch view and its count reflect the removal.
                                MediaHistoryManager.remove(this,
                                    MediaType.SERIES,
                                    series.series_id
                                )
                                refreshCurrentCategory()
                            }

                            // DETAILS and OPEN lead to the same details screen.
                            MediaAction.DETAILS -> openSeries(series)

                            else -> {}
                        }
                    }
                }
            )
    }

    private fun showRecentSeries() {

        // History entries are compared as strings against series_id.toString(), for example 42
        // against "42".
        val recentIds =
            MediaHistoryManager.getHistory(this, MediaType.SERIES)

        val filtered =
            allSeries.distinctBy { it.series_id }
                .filter { recentIds.contains(it.series_id.toString()) }

        showSeries(filtered)
    }

    private fun showFavoriteSeries() {

        val favIds =
            MediaFavoritesManager.getFavorites(this, MediaType.SERIES)

        // Favorite ids are matched as strings in the same way as the history ids, and the result
        // keeps allSeries order.
        val filtered =
            allSeries.distinctBy { it.series_id }
                .filter { favIds.contains(it.series_id.toString()) }

        showSeries(filtered)
    }

    private fun showRecentlyAddedSeries() {

        // last_modified is parsed as a Long, and missing or non-numeric values count as 0 and sink
        // to the end. The sort is stable, so ties keep their allSeries order before take(200)
        // trims the list.
        val recent = allSeries
            .sortedByDescending { it.last_modified?.toLongOrNull() ?: 0L }
            .take(200)

        showSeries(recent)
    }

    private fun filterSeries(categoryId: String) {

        val filtered =
            allSeries.filter { it.category_id == categoryId }

        // A category with no matching series shows the full list, while the header still shows
        // that category's name.
        showSeries(if (filtered.isEmpty()) allSeries else filtered)
    }

    private fun showSearchDialog() {

        searchDialog = Dialog(this)
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        searchDialog.setContentView(R.layout.dialog_search_glass)

        // CENTER (55%) MODE

        val width = (resources.displayMetrics.widthPixels * 0.55).toInt()

        // The dialog is 55% of the screen width, so a 1920 px wide display gives 1056 px, and its
        // height wraps the content.
        searchDialog.window?.setLayout(
            width,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Removes the default window background so only what the layout draws is visible.
        searchDialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )

        val edtSearch = searchDialog.findViewById<EditText>(R.id.edtSearch)
        val recyclerSearch = searchDialog.findViewById<RecyclerView>(R.id.recyclerSearch)
        val txtCount = searchDialog.findViewById<TextView>(R.id.txtCount)
        val btnClose = searchDialog.findViewById<ImageView>(R.id.btnClose)

        recyclerSearch.layoutManager = LinearLayoutManager(this)

        // Selecting a result closes the dialog, records history and opens the same details screen
        // that openSeries uses.
        seriesSearchAdapter =
            SeriesSearchAdapter(this, allSeries) { series ->

                searchDialog.dismiss()

                // We use detail view for series
                val intent = Intent(this@SeriesActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.series_id.toString())
                intent.putExtra("user", user)
                intent.putExtra("pass", pass)
                intent.putExtra("is_vod", true)

                // Added to history so it shows in sidebar
                MediaHistoryManager.add(this, MediaType.SERIES, series.series_id)

                startActivity(intent)
            }

        recyclerSearch.adapter = seriesSearchAdapter

        // Shows the full total before anything is typed.
        txtCount.text = "${allSeries.size} Series"

        edtSearch.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // The query is trimmed, so "  lost " searches for "lost". A blank query restores
                // the full list, and name matching ignores case.
                val query = s.toString().trim()

                val filtered =
                    if (query.isEmpty())
                        allSeries
                    else
                        allSeries.filter {
                            it.name.contains(query, true)
                        }

                seriesSearchAdapter.update(filtered)

                txtCount.text = "${filtered.size} Series"
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        btnClose.setOnClickListener {
            searchDialog.dismiss()
        }

        // DPAD_DOWN moves focus from the search box to the first result once that row is laid out,
        // and the key is consumed.
        edtSearch.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            ) {

                recyclerSearch.post {

                    recyclerSearch.layoutManager?.findViewByPosition(0)
                        ?.requestFocus()

                }

                true

            } else false
        }


        searchDialog.show()

        // Focus goes to the input after show(), so typing starts there straight away.
        edtSearch.requestFocus()
    }

    private fun openSeries(series: Series) {

        // The series is recorded in history before launching, so the next loadCategories counts it
        // under Recently Watch.
        MediaHistoryManager.add(this, MediaType.SERIES, series.series_id)
        val intent =
            Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("series_id", series.series_id.toString())
                putExtra("user", user)
                putExtra("pass", pass)
                putExtra("is_vod", true)
            }

        startActivity(intent)
    }

    /**
     * There is no "search" branch, so after the Search entry was picked the refresh calls
     * filterSeries("search"). That matches nothing and so shows the full list.
     */
    private fun refreshCurrentCategory() {
        when (currentCategoryId) {
            "favorites" -> showFavoriteSeries()
            "recent" -> showRecentSeries()
            "recent_added" -> showRecentlyAddedSeries()
            else -> filterSeries(currentCategoryId)
        }
        // Fetches the categories from the server again, recounts them and replaces the sidebar
        // adapter.
        loadCategories()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, and reports the screen name "Series".
        HeartbeatManager
            .start(this)

        HeartbeatManager.updateScreen("Series")
    }
}
