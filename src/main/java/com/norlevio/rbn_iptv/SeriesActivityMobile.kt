/*
 * Shows a series catalog as a four-column grid next to a category menu, using credentials from the
 * launching intent or from saved preferences. loadSeries fetches the full list, removes duplicates
 * by series_id, hands it to GlobalSearchRepository and counts series per category. It then calls
 * refreshCurrentCategory, which redraws the grid for the current selection and calls
 * loadCategories to rebuild the menu with four special entries placed first. allSeries,
 * categoryCountMap and currentCategoryId are the state these methods share, and the menu counts
 * depend on the series fetch having finished first. Opening a series records it in history before
 * the details screen starts; options-dialog actions redraw the current category.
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

class SeriesActivityMobile : AppCompatActivity() {

    private lateinit var recyclerSeries: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var txtCategory: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var seriesSearchAdapter: SeriesSearchAdapterMobile

    private lateinit var user: String
    private lateinit var pass: String

    /**
     * Holds the deduplicated result of the last successful fetch; it is empty until then, so
     * filters, counts and search show nothing before the first response.
     */
    private var allSeries = listOf<Series>()
    private var searchDialog: AlertDialog? = null
    /**
     * Starts empty, which matches none of the special ids, so refreshCurrentCategory sends it to
     * filterSeries. That shows every series unless some series carries that exact category id.
     */
    private var currentCategoryId: String = ""
    /**
     * Number of series per category_id: three series in "5" and one in "7" give {"5":3, "7":1}.
     * loadCategories reads it for ordinary menu entries and falls back to 0 for ids it lacks.
     */
    private var categoryCountMap: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_mobile)

        recyclerSeries = findViewById(R.id.recyclerChannels)
        recyclerCategories = findViewById(R.id.recyclerCategories)
        txtCategory = findViewById(R.id.txtCategory)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // A pull starts a refresh only when neither list can scroll further up, so scrolling
        // either list back to its top isn't taken as a refresh gesture.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            recyclerCategories.canScrollVertically(-1) || recyclerSeries.canScrollVertically(-1)
        }

        recyclerSeries.layoutManager = GridLayoutManager(this, 4)
        recyclerCategories.layoutManager = LinearLayoutManager(this)

        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        // Intent extras take priority and saved preferences are the fallback; the final ?: ""
        // covers a missing key, so these lateinit fields are always set.
        user = intent.getStringExtra("user") ?: prefs.getString("user", "") ?: ""
        pass = intent.getStringExtra("pass") ?: prefs.getString("pass", "") ?: ""

        txtCategory.text = "All Series"

        // A pull reruns the whole series fetch, which in turn reloads the categories.
        swipeRefresh.setOnRefreshListener { loadSeries() }

        loadSeries()
    }

    private fun loadSeries() {
        RetrofitClient.instance.getSeriesList(user, pass).enqueue(object : Callback<List<Series>> {
            override fun onResponse(call: Call<List<Series>>, response: Response<List<Series>>) {
                // On an error status the grid and menu stay as they were.
                if (!response.isSuccessful) {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this@SeriesActivityMobile, "Server Error (${response.code()})", Toast.LENGTH_SHORT).show()
                    return
                }
                // distinctBy keeps the first occurrence of each series_id, so a duplicate from the
                // server neither shows twice nor inflates category counts.
                allSeries = (response.body() ?: emptyList())
                    .distinctBy { it.series_id }
                GlobalSearchRepository.addSeries(allSeries)

                swipeRefresh.isRefreshing = false

                categoryCountMap = allSeries
                    .groupBy { it.category_id }
                    .mapValues { it.value.size }

                // The chosen category is shown again (all series at first). Categories load only
                // after series arrive, so categoryCountMap and allSeries are filled before counts
                // are assigned. Every refresh also reloads the menu.
                refreshCurrentCategory()
            }

            override fun onFailure(call: Call<List<Series>>, t: Throwable) {
                // On failure the spinner stops, the error shows, and the previous grid and menu stay
                // as they were.
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@SeriesActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Called only from refreshCurrentCategory, so it runs after every series load and after every
     * favourite or history change, and it replaces the menu adapter each time.
     */
    private fun loadCategories() {
        RetrofitClient.instance.getSeriesCategories(user, pass)
            .enqueue(object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    // A null body becomes an empty list, so the menu then holds only the four
                    // special entries.
                    val list = (response.body() ?: emptyList()).toMutableList()

                    // ================= INSERT SPECIAL MENUS =================
                    list.add(0, Category("search", "🔍 Search", 0))
                    // The special entries take positions 0 to 3, ahead of every server category.
                    list.add(1, Category("recent_added", "🔥 Recently Added", 0))
                    list.add(2, Category("recent", "🕒 Recently Watch", 0))
                    list.add(3, Category("favorites", "⭐ Favorite Series", 0))

                    // ================= COUNTS =================
                    val recentCount = MediaHistoryManager
                        .getHistory(this@SeriesActivityMobile, MediaType.SERIES).size

                    // These are sizes of the stored id lists, which may hold ids missing from
                    // allSeries, so a count can differ from the number of series the grid then
                    // shows.
                    val favCount = MediaFavoritesManager
                        .getFavorites(this@SeriesActivityMobile, MediaType.SERIES).size

                    list.forEach {

                        // The ids here decide each entry's count. "recent_added" is capped at 200
                        // to match take(200) in showRecentlyAddedSeries, so 150 series give 150
                        // and 900 give 200.
                        when (it.category_id) {

                            "favorites" ->
                                it.count = favCount

                            "recent" ->
                                it.count = recentCount

                            "search" ->
                                it.count = 0

                            "recent_added" ->
                                it.count = minOf(200, allSeries.size)

                            else ->
                                it.count = categoryCountMap[it.category_id] ?: 0
                        }
                    }

                    // ================= ADAPTER =================
                    recyclerCategories.adapter =
                        CategoryAdapterMobile(list) { cat ->

                            currentCategoryId = cat.category_id ?: ""
                            // The id is saved before dispatch so later refreshes reopen this
                            // category. Choosing search stores "search", which
                            // refreshCurrentCategory doesn't list, so a refresh sends it to
                            // filterSeries.
                            txtCategory.text = cat.category_name

                            when (cat.category_id) {

                            "favorites" ->
                                showFavoriteSeries()

                            "recent" ->
                                showRecentSeries()

                            "search" ->
                                showSeriesSearchDialog()

                            "recent_added" ->
                                showRecentlyAddedSeries()

                            else ->
                                filterSeries(cat.category_id)
                        }
                    }
                }

                override fun onFailure(
                    call: Call<List<Category>>,
                    t: Throwable
                ) {
                    Toast.makeText(this@SeriesActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Replaces the grid adapter on each call. The first callback opens the series, and the second
     * opens MediaOptionsDialog and handles the chosen action.
     */
    private fun showSeries(list: List<Series>) {

        recyclerSeries.adapter =
            SeriesAdapterMobile(
                list,

                { series ->
                    openSeries(series)
                },

                { series ->

                    MediaOptionsDialog.show(
                        this,
                        MediaType.SERIES,
                        series.name,
                        series.series_id,
                        series.cover
                    ) { action ->

                        when (action) {

                            MediaAction.OPEN -> {
                                openSeries(series)
                            }

                            MediaAction.FAVORITE -> {

                                MediaFavoritesManager.toggleFavorite(
                                    this,
                                    MediaType.SERIES,
                                    series.series_id
                                )

                                // Redraws the grid, so a series toggled out of favourites leaves
                                // the favourites view. It also refetches the categories, so the
                                // favourites count updates.
                                refreshCurrentCategory()
                            }

                            MediaAction.REMOVE_HISTORY -> {

                                MediaHistoryManager.remove(
                                    this,
                                    MediaType.SERIES,
                                    series.series_id
                                )

                                // As with favourites, the grid is redrawn and the menu is
                                // refetched, so the recent view and its count drop the removed
                                // series.
                                refreshCurrentCategory()
                            }

                            MediaAction.DETAILS -> {
                                openSeries(series)
                            }

                            else -> {}
                        }
                    }
                }
            )
    }

    private fun showRecentSeries() {
        // Stored ids are matched against the string form of series_id. The result keeps catalog
        // order, not history order.
        val recentIds = MediaHistoryManager.getHistory(this, MediaType.SERIES)
        showSeries(
            allSeries
                .distinctBy { it.series_id }
                .filter { recentIds.contains(it.series_id.toString()) }
        )
    }
    private fun showFavoriteSeries() {

        val favoriteIds = MediaFavoritesManager.getFavorites(this, MediaType.SERIES)

        showSeries(
            allSeries
                .distinctBy { it.series_id }
                .filter { favoriteIds.contains(it.series_id.toString()) }
        )
    }

    private fun showRecentlyAddedSeries() {

        // last_modified is parsed as a number, and null or non-numeric values count as 0. For
        // "300", "abc" and "500" the order is 500, 300, abc; ties keep catalog order because the
        // sort is stable.
        val recentAdded = allSeries
            .sortedByDescending {
                it.last_modified?.toLongOrNull() ?: 0L
            }
            .take(200)

        showSeries(recentAdded)
    }

    private fun filterSeries(categoryId: String?) {
        val filtered = allSeries.filter { it.category_id == categoryId }
        // An id with no matching series shows the whole catalog instead of an empty grid.
        showSeries(if (filtered.isEmpty()) allSeries else filtered)
    }

    /**
     * Builds a new dialog on each call; its adapter and count start from the full allSeries list.
     */
    private fun showSeriesSearchDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_search_glass_mobile, null)

        val edtSearch = view.findViewById<EditText>(R.id.edtSearch)
        val recyclerSearch = view.findViewById<RecyclerView>(R.id.recyclerSearch)
        val txtCount = view.findViewById<TextView>(R.id.txtCount)
        val btnClose = view.findViewById<ImageView>(R.id.btnClose)

        recyclerSearch.layoutManager = LinearLayoutManager(this)

        // Picking a result closes the dialog, records the series in history and opens the details
        // screen with the same extras openSeries uses.
        seriesSearchAdapter = SeriesSearchAdapterMobile(this, allSeries) { series ->
            searchDialog?.dismiss()
            val intent = Intent(this, SeriesDetailsActivityMobile::class.java)
            intent.putExtra("user", user)
            intent.putExtra("pass", pass)
            intent.putExtra("series_id", series.series_id)
            MediaHistoryManager.add(this, MediaType.SERIES, series.series_id)
            startActivity(intent)
        }

        recyclerSearch.adapter = seriesSearchAdapter
        txtCount.text = "${allSeries.size} Series"

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Matching is a case-insensitive substring test on the name, so "bad" matches
                // "Breaking Bad". A blank query restores the full list, and the count label
                // follows the filtered size.
                val filtered = if (s.isNullOrBlank()) allSeries else allSeries.filter { it.name.contains(s.toString(), true) }
                seriesSearchAdapter.update(filtered)
                txtCount.text = "${filtered.size} Series"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Kept so the selection callback and onDestroy can dismiss it; only the most recent dialog
        // is held.
        searchDialog = dialog
        // A transparent window background lets the inflated layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
        edtSearch.requestFocus()
    }

    /**
     * History is written before the details activity starts, so the series is already in the
     * stored history when this screen resumes.
     */
    private fun openSeries(series: Series) {

        MediaHistoryManager.add(
            this,
            MediaType.SERIES,
            series.series_id
        )

        val intent =
            Intent(
                this,
                SeriesDetailsActivityMobile::class.java
            )

        intent.putExtra("user", user)
        intent.putExtra("pass", pass)
        intent.putExtra("series_id", series.series_id)

        startActivity(intent)
    }

    /**
     * Redraws the grid for the remembered selection, then reloads the menu so its counts follow
     * the current favourites, history and catalog. "search" has no branch here and falls to
     * filterSeries.
     */
    private fun refreshCurrentCategory() {

        when (currentCategoryId) {

            "favorites" ->
                showFavoriteSeries()

            "recent" ->
                showRecentSeries()

            "recent_added" ->
                showRecentlyAddedSeries()

            else ->
                filterSeries(currentCategoryId)
        }

        loadCategories()
    }

    override fun onDestroy() {
        // Dismissing first keeps an open search dialog from outliving its activity's window.
        searchDialog?.dismiss()
        super.onDestroy()
    }
    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only at creation, and labels the screen
        // "Series" each time.
        HeartbeatManager.start(this)
        HeartbeatManager.updateScreen("Series")
    }
}
