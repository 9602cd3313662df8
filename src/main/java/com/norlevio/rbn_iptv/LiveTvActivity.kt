/*
 * Runs a remote-control live TV screen with a category list beside a five-column channel grid,
 * both filled from the server through RetrofitClient using the stored user and pass. onCreate
 * resolves the credentials and wires D-pad focus. It then calls loadData, which leads to loadLive:
 * channels come from LiveCache when it is loaded and not expired, or are downloaded and saved
 * there. loadLive rebuilds ChannelRepository and the per-category counts, then shows the grid and
 * calls loadCategories, which needs those counts. Picking a channel records history and starts
 * PlayerActivity. A preview path pairs a lazily built ExoPlayer with loadEPG, whose progress bar
 * the main-thread handler refreshes each second until onStop.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the loaded channel list and the screen's selection state, so every filter (category,
 * search, favourites, history) works on allChannels without another request.
 */
class LiveTvActivity : AppCompatActivity() {

    private lateinit var recyclerChannels: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtCategory: TextView
    private lateinit var btnRefresh: ImageView
    private lateinit var playerView: PlayerView
    private lateinit var previewLoading: ProgressBar
    private lateinit var txtNow: TextView
    private lateinit var txtNext: TextView
    private lateinit var epgProgress: ProgressBar

    private var player: ExoPlayer? = null
    /**
     * Index in the category list of the last picked category; setupGridLeftKey returns focus there
     * when the user presses left from the grid's first column, and it stays 0 until a category is
     * clicked.
     */
    private var selectedCategoryPosition = 0

    /**
     * Bound to the main looper so the EPG progress runnable can touch views; startProgressUpdater
     * and onStop clear everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by loadEPG before startProgressUpdater runs, because the updater reads both values every
     * second and reading an unset lateinit property throws.
     */
    private lateinit var currentStart: String
    private lateinit var currentEnd: String
    /**
     * Maps category_id to the number of channels in it, for example three channels with id "7"
     * give "7" to 3; loadCategories reads it, so it must be filled before that call.
     */
    private var categoryCountMap: Map<String, Int> = emptyMap()

    /**
     * Resolved in onCreate and passed to every server call and to buildUrl; empty values send the
     * user to activation instead.
     */
    lateinit var user: String
    lateinit var pass: String

    private var allChannels: List<Channel> = emptyList()
    /**
     * Stream id requested by the launching intent, with -1 meaning none; it is compared against
     * stream_id after the channel list loads.
     */
    private var pendingChannelId: Int = -1
    /**
     * True only while a search launch is still pending; both loadLive branches clear it before
     * acting, so it fires at most once.
     */
    private var openFromSearch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_tv)

        recyclerChannels = findViewById(R.id.recyclerChannels)
        recyclerCategories = findViewById(R.id.recyclerCategories)
        progressBar = findViewById(R.id.progressBar)
        txtCategory = findViewById(R.id.txtCategory)
        btnRefresh = findViewById(R.id.btnRefresh)



        // Gives the refresh icon a visible D-pad focus state: it grows to 1.2 times its size over
        // 150 ms and becomes fully opaque, then shrinks back to 0.8 alpha when focus leaves.
        btnRefresh.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // D-PAD focus gained
                view.animate()
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .setDuration(150)
                    .start()
                view.alpha = 1f
            } else {
                // D-PAD focus lost
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start()
                view.alpha = 0.8f
            }
        }

        playerView = findViewById(R.id.playerView)
        previewLoading = findViewById(R.id.previewLoading)
        txtNow = findViewById(R.id.txtNow)
        txtNext = findViewById(R.id.txtNext)
        epgProgress = findViewById(R.id.epgProgress)

        // Five columns here must match the position % 5 test in setupGridLeftKey, which treats
        // positions 0, 5, 10 and so on as the leftmost column.
        recyclerChannels.layoutManager = TvGridLayoutManager(this, 5)
        recyclerCategories.layoutManager = LinearLayoutManager(this)
        recyclerChannels.setHasFixedSize(true)
        // Adds 8 px on every side of each tile, so neighbouring tiles end up 16 px apart and the
        // grid edges get 8 px.
        recyclerChannels.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Spacing around each channel tile
                outRect.set(8, 8, 8, 8)
            }
        })
        // Always keep adapters attached
        recyclerChannels.adapter = LiveTvAdapter(emptyList()) { }
        recyclerCategories.adapter = CategoryAdapter(emptyList()) { }

        // Let focus move freely between the category list and the channel grid
        recyclerChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        recyclerCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Restore credentials from shared preferences when not passed in the intent

        val prefs = getSharedPreferences(
            "RBN_IPTV",
            MODE_PRIVATE
        )

        // The ?: "" turns a missing or null preference into an empty string, so the checks below
        // see one case.
        val savedUser = prefs.getString("user", "") ?: ""
        val savedPass = prefs.getString("pass", "") ?: ""

        // An intent extra wins over the saved value; when neither exists the value is empty and
        // the activation branch below runs.
        user = intent.getStringExtra("user") ?: savedUser
        pass = intent.getStringExtra("pass") ?: savedPass

        pendingChannelId = intent.getIntExtra("stream_id", -1)
        // Any stream_id other than -1 marks a launch from global search that should open that
        // channel straight away.
        openFromSearch = pendingChannelId != -1

        // Returning here skips all listener setup and loading, so none of the server calls run
        // without credentials.
        if (user.isEmpty() || pass.isEmpty()) {

            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }

        setupTVNavigation()
        setupGridLeftKey()
        loadData()

        // The button is disabled and spun for 700 ms while the cache is cleared. Every path
        // through loadLive re-enables it and resets its rotation to 0, and the cleared cache
        // forces a fresh download.
        btnRefresh.setOnClickListener {

            btnRefresh.isEnabled = false

            btnRefresh.animate()
                .rotationBy(360f)
                .setDuration(700)
                .start()

            Toast.makeText(
                this,
                "Refreshing Live TV...",
                Toast.LENGTH_SHORT
            ).show()

            LiveCache.clear()

            loadData()
        }

        // Focus the first channel once the grid is ready

        recyclerChannels.postDelayed({

            recyclerChannels.layoutManager?.findViewByPosition(0)?.requestFocus()

        }, 400)
    }


    /**
     * Builds the ExoPlayer and its listener only on the first call, so later calls reuse one
     * player and just swap the media item. onStop releases it and sets it to null, so the next
     * call builds a new one.
     */
    fun playPreview(url: String) {

        if (player == null) {

            player = ExoPlayer.Builder(this).build()

            playerView.player = player

            // Drives the small loading spinner: buffering shows it, while ready, idle, ended or
            // the first rendered frame hide it.
            player?.addListener(object : Player.Listener {

                override fun onPlaybackStateChanged(state: Int) {

                    when (state) {

                        Player.STATE_BUFFERING -> {
                            previewLoading.visibility = View.VISIBLE
                        }

                        Player.STATE_READY -> {
                            previewLoading.visibility = View.GONE
                        }

                        Player.STATE_IDLE,
                        Player.STATE_ENDED -> {
                            previewLoading.visibility = View.GONE
                        }
                    }
                }

                override fun onRenderedFirstFrame() {
                    previewLoading.visibility = View.GONE
                }
            })
        }

        val mediaItem = MediaItem.fromUri(url)
        // Shown before prepare so the spinner is up while the new stream is being fetched; the
        // listener hides it again.
        previewLoading.visibility = View.VISIBLE
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()
        playerView.visibility = View.VISIBLE
    }

    /**
     * Smooth-scrolls the category list so the item at position lands in the middle of the list
     * rather than at an edge.
     */
    private fun centerScrollToPosition(position: Int) {

        // Safety check
        if (position == RecyclerView.NO_POSITION) return

        val layoutManager =
            recyclerCategories.layoutManager as LinearLayoutManager

        // Scrolls so that the target item ends up centred in the list
        val smoothScroller = object : LinearSmoothScroller(this) {
            // Returns the distance between the centre of the list box and the centre of the item.
            // With a box of 0 to 1000 and an item at 100 to 200 the result is 500 minus 150, so
            // the item moves 350 px to the centre.
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                return (boxStart + (boxEnd - boxStart) / 2) -
                        (viewStart + (viewEnd - viewStart) / 2)
            }
        }

        smoothScroller.targetPosition = position

        layoutManager.startSmoothScroll(smoothScroller)
    }

    private fun setupTVNavigation() {
        // Pressing right anywhere in the category list moves focus to the first grid tile; the
        // post waits for the next layout pass, and returning true stops the default focus search.
        recyclerCategories.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    recyclerChannels.post {
                        recyclerChannels.layoutManager?.findViewByPosition(0)?.requestFocus()
                    }

                    return@setOnKeyListener true
                }
            }

            false
        }
    }

    private fun setupGridLeftKey() {

        // A key listener is set on each tile view as it attaches, so recycled views get a fresh
        // listener each time they reattach.
        recyclerChannels.addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {

            override fun onChildViewAttachedToWindow(view: View) {

                view.setOnKeyListener { _, keyCode, event ->

                    if (event.action != KeyEvent.ACTION_DOWN)
                        return@setOnKeyListener false

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                        // Returns NO_POSITION (-1) for a view that has no adapter position; -1 % 5
                        // is -1 in Kotlin, so such a tile never takes the left-column branch.
                        val position = recyclerChannels.getChildAdapterPosition(view)

                        // Only the first column jumps back to the categories: position 10 gives 0
                        // and jumps, while position 7 gives 2, so the key is not consumed and
                        // focus moves left inside the grid.
                        if (position % 5 == 0) {

                            recyclerCategories.scrollToPosition(selectedCategoryPosition)

                            // scrollToPosition only brings the row into view on a later layout;
                            // the 50 ms delay lets that happen so findViewByPosition can find the
                            // view to focus.
                            recyclerCategories.postDelayed({

                                recyclerCategories
                                    .layoutManager
                                    ?.findViewByPosition(selectedCategoryPosition)
                                    ?.requestFocus()

                            }, 50)

                            return@setOnKeyListener true
                        }
                    }

                    false
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        loadLive()
    }

    private fun loadLive() {

        // The cached branch repeats the download branch's work without a request: it updates
        // search, the repository, counts, grid and categories, then returns.
        if (LiveCache.loaded && !LiveCache.expired()) {

            Log.d(
                "LIVE_CACHE",
                "Using cached channels: ${LiveCache.channels.size}"
            )

            allChannels = LiveCache.channels
            GlobalSearchRepository.addLiveTv(allChannels)

            // Cleared before refilling so a refresh does not leave duplicate entries; each channel
            // is rebuilt with its own fields plus the stream URL from buildUrl.
            ChannelRepository.channels.clear()

            ChannelRepository.channels.addAll(

                allChannels.map {

                    Channel(
                        it.name,
                        it.stream_id,
                        it.stream_icon,
                        it.category_id,
                        it.container_extension,
                        buildUrl(it),
                        it.added
                    )
                }
            )

            if (openFromSearch) {

                openFromSearch = false

                // If the requested channel is found the player opens and this activity finishes,
                // so the grid is never shown; if not, the normal list shows instead.
                allChannels.find { it.stream_id == pendingChannelId }?.let {

                    openPlayer(it)

                    finish()

                    return
                }
            }

            categoryCountMap = allChannels.groupBy { it.category_id }
                .mapValues { it.value.size }

            // Also resets the refresh button here, because a refresh can land in this branch when
            // the cache is still valid.
            progressBar.visibility = View.GONE
            btnRefresh.isEnabled = true
            btnRefresh.rotation = 0f

            showChannels(allChannels)
            loadCategories()

            return
        }

        progressBar.visibility = View.VISIBLE

        val call = RetrofitClient.getInstance()
            .getLiveStreams(user, pass)

        call.enqueue(object : Callback<List<Channel>> {

            override fun onResponse(

                call: Call<List<Channel>>,
                response: Response<List<Channel>>

            ) {

                // The spinner and refresh button are reset before any checks, so they recover even
                // on an HTTP error or empty body.
                progressBar.visibility = View.GONE
                btnRefresh.isEnabled = true
                btnRefresh.rotation = 0f

                if (!response.isSuccessful) {

                    Log.e("LIVE_HTTP",
                        "HTTP ${response.code()}")

                    Toast.makeText(
                        this@LiveTvActivity,
                        "Server Error (${response.code()})",
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                val body = response.body()

                if (body == null) {

                    Log.e("LIVE_HTTP",
                        "Empty response")

                    Toast.makeText(
                        this@LiveTvActivity,
                        "Empty channel list",
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                Log.d(
                    "LIVE_HTTP",
                    "Downloaded ${body.size} channels"
                )

                allChannels = body

                // Saved before the search launch below, so the next visit can use the cache even
                // when this activity finishes right away.
                LiveCache.save(allChannels)

                GlobalSearchRepository.addLiveTv(allChannels)

                if (openFromSearch) {

                    // Used once: a later refresh only reloads the list.
                    openFromSearch = false

                    val channel = allChannels.find {

                        it.stream_id == pendingChannelId
                    }

                    if (channel != null) {

                        openPlayer(channel)

                        finish()

                        return
                    }
                }

                ChannelRepository.channels.clear()

                ChannelRepository.channels.addAll(

                    allChannels.map {

                        Channel(
                            it.name,
                            it.stream_id,
                            it.stream_icon,
                            it.category_id,
                            it.container_extension,
                            buildUrl(it),
                            it.added
                        )
                    }
                )

                // Groups by category_id and keeps only the group sizes; for example channels in
                // categories "2", "2", "5" give "2" to 2 and "5" to 1.
                categoryCountMap = allChannels
                    .groupBy { it.category_id }
                    .mapValues { it.value.size }

                showChannels(allChannels)

                // Called only after categoryCountMap is set, because the category counts are read
                // from it inside the callback.
                loadCategories()
            }

            override fun onFailure(

                call: Call<List<Channel>>,
                t: Throwable

            ) {

                // The failure path resets the same controls as onResponse, so a failed refresh
                // leaves the button usable for another try.
                progressBar.visibility =
                    View.GONE

                btnRefresh.isEnabled = true
                btnRefresh.rotation = 0f

                Log.e(
                    "LIVE_HTTP",
                    "Request failed",
                    t
                )

                Toast.makeText(
                    this@LiveTvActivity,
                    t.localizedMessage ?: "Network Error",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Fetches the server categories and adds three local entries on top: search at 0, history at 1
     * and favorites at 2. A missing body still yields those three entries.
     */
    private fun loadCategories() {

        val call =

            RetrofitClient.getInstance()

                .getLiveCategories(
                    user,
                    pass
                )

        call.enqueue(object : Callback<List<Category>> {

            override fun onResponse(

                call: Call<List<Category>>,
                response: Response<List<Category>>

            ) {

                // No isSuccessful check is made; an error response has a null body and falls back
                // to an empty list here.
                val categories =
                    response.body() ?: emptyList()

                // Counts
                val favCount =
                    FavoritesManager
                        .getFavorites(this@LiveTvActivity)
                        .size

                val historyCount =
                    HistoryManager
                        .getHistory(this@LiveTvActivity)
                        .size

                // Copied to a mutable list so the three entries can be inserted at the front; each
                // insert at a fixed index shifts the server categories down.
                val list = categories.toMutableList()

                // TOP ENTRIES
                list.add(
                    0,
                    Category(
                        "search",
                        "\uD83D\uDD0D Search",
                        0
                    )
                )

                list.add(
                    1,
                    Category(
                        "history",
                        "\uD83D\uDD52 Recent Channels",
                        0
                    )
                )

                list.add(
                    2,
                    Category(
                        "favorites",
                        "\u2B50 Favorites",
                        0
                    )
                )

                // UPDATE COUNTS
                list.forEach { category ->

                    when (category.category_id) {

                        "history" ->
                            category.count = historyCount

                        "favorites" ->
                            category.count = favCount

                        else ->
                            category.count =
                                categoryCountMap[
                                    category.category_id
                                ] ?: 0
                    }
                }

                // The click handler keeps selectedCategoryPosition in step with this list, so the
                // left key from the grid returns to the last picked entry.
                recyclerCategories.adapter =
                    CategoryAdapter(
                        list
                    ) { category ->

                        selectedCategoryPosition =
                            indexOfCategory(
                                list,
                                category
                            )

                        txtCategory.text =
                            category.category_name

                        when (category.category_id) {

                            "search" ->
                                showSearchDialog()

                            "favorites" ->
                                showFavoriteChannels()

                            "history" ->
                                showHistoryChannels()

                            else ->
                                filterChannels(
                                    category.category_id
                                )
                        }
                    }

                // Posted so the first row exists before focus is requested; this moves focus to
                // the Search entry once categories arrive.
                recyclerCategories.post {
                    recyclerCategories.layoutManager?.findViewByPosition(0)?.requestFocus()
                }
            }

            override fun onFailure(

                call: Call<List<Category>>,
                t: Throwable

            ) {

                Toast.makeText(this@LiveTvActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Matches by category_id and returns the first hit, or -1 when none matches; the clicked
     * category comes from the same list, so it is found.
     */
    private fun indexOfCategory(
        list: List<Category>,
        category: Category
    ): Int {

        return list.indexOfFirst {

            it.category_id ==
                    category.category_id
        }
    }

    /**
     * A new adapter is built for each call rather than updating the old one; every tile click goes
     * to openPlayer.
     */
    private fun showChannels(list: List<Channel>) {

        recyclerChannels.adapter =
            LiveTvAdapter(list) { channel ->

                openPlayer(channel)
            }
    }

    /**
     * Keeps only channels whose category_id equals the given id; when none match, the whole list
     * is shown instead of an empty grid.
     */
    private fun filterChannels(
        categoryId: String
    ) {

        val filtered =
            allChannels.filter {

                it.category_id ==
                        categoryId
            }

        showChannels(
            filtered.ifEmpty {

                allChannels
            }
        )
    }

    /**
     * Opens a borderless, transparent-backed search window sized from the screen. For example,
     * 1920 x 1080 gives 1382 x 885, since toInt drops the fraction.
     */
    private fun showSearchDialog() {

        val dialog =
            Dialog(this)

        dialog.requestWindowFeature(
            Window.FEATURE_NO_TITLE
        )

        dialog.setContentView(
            R.layout.dialog_search_glass
        )

        dialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )

        dialog.window?.setLayout(

            (resources.displayMetrics.widthPixels * 0.72).toInt(),

            (resources.displayMetrics.heightPixels * 0.82).toInt()
        )

        val edtSearch =
            dialog.findViewById<EditText>(R.id.edtSearch)

        val txtCount =
            dialog.findViewById<TextView>(R.id.txtCount)

        val recyclerView =
            dialog.findViewById<RecyclerView>(
                R.id.recyclerSearch
            )

        val btnClose =
            dialog.findViewById<ImageView>(R.id.btnClose)

        // This list is the one the adapter shows; the text watcher refills it in place and calls
        // notifyDataSetChanged rather than building a new adapter.
        val list =
            ArrayList<Channel>()

        list.addAll(allChannels)

        val adapter =

            SearchRecyclerAdapter(

                this,

                list

            ) { channel ->

                dialog.dismiss()

                // The dialog is dismissed first and the player opens 150 ms later, so the dialog
                // can close before the new screen starts.
                window.decorView.postDelayed({

                    openPlayer(channel)

                }, 150)
            }

        recyclerView.layoutManager =
            LinearLayoutManager(this)

        recyclerView.adapter = adapter

        txtCount.text =
            "${list.size} Channels"

        btnClose.setOnClickListener {

            dialog.dismiss()
        }

        edtSearch.addTextChangedListener(

            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    // Filter all channels by name as the user types
                    val query = s?.toString()?.trim() ?: ""

                    list.clear()

                    list.addAll(
                        allChannels.filter {
                            // Case-insensitive substring match on the trimmed query. An empty
                            // query matches every named channel, while channels with a null name
                            // drop out once typing begins even though the first list included
                            // them.
                            it.name?.contains(query, ignoreCase = true) == true
                        }
                    )

                    txtCount.text =
                        "${list.size} Channels"

                    adapter.notifyDataSetChanged()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )

        dialog.show()

        // Posted so the first result row has been laid out before it is asked to take focus.
        recyclerView.post {

            recyclerView.findViewHolderForAdapterPosition(0)
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Keeps channels whose stream_id, as a string, appears in the stored favourites, in
     * allChannels order rather than the stored order. With no match it shows a toast and leaves
     * the current grid unchanged.
     */
    private fun showFavoriteChannels() {

        val favorites =

            FavoritesManager
                .getFavorites(this)

        val list =

            allChannels.filter {

                favorites.contains(
                    it.stream_id.toString()
                )
            }

        if (list.isEmpty()) {

            Toast.makeText(
                this,
                "No Favorite Channels",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        showChannels(list)
    }

    /**
     * Works like showFavoriteChannels but against HistoryManager, so recent channels appear in
     * list order, not in the order they were watched.
     */
    private fun showHistoryChannels() {

        val history =

            HistoryManager
                .getHistory(this)

        val list =

            allChannels.filter {

                history.contains(
                    it.stream_id.toString()
                )
            }

        if (list.isEmpty()) {

            Toast.makeText(
                this,
                "No Recent Channels",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        showChannels(list)
    }

    /**
     * Builds the .ts stream address from user, pass and the channel's stream_id; both openPlayer
     * and the ChannelRepository copies use it.
     */
    private fun buildUrl(
        channel: Channel
    ): String {

        return "http://iptv-server.example:8880/live/$user/$pass/${channel.stream_id}.ts"
    }

    /**
     * Records the channel in history before launching PlayerActivity with the built URL and the
     * channel name. It does not finish this activity; only the search-launch paths in loadLive do
     * that.
     */
    private fun openPlayer(
        channel: Channel
    ) {

        HistoryManager.add(
            this,
            channel.stream_id
        )

        val intent =

            Intent(
                this,
                PlayerActivity::class.java
            )

        val streamUrl =
            buildUrl(channel)

        intent.putExtra(
            "url",
            streamUrl
        )

        intent.putExtra(
            "name",
            channel.name
        )

        startActivity(intent)
    }

    /**
     * Treats the first listing as the current programme and the second as the next. It fills the
     * now and next lines, sets the progress bar, then starts the one-second updater. An empty list
     * or a failed call shows "Not Available" and zero progress.
     */
    fun loadEPG(streamId: String) {

        val call =

            RetrofitClient
                .getInstance()

                .getEPG(

                    user,

                    pass,

                    stream_id = streamId
                )

        call.enqueue(

            object : Callback<EPGResponse> {

                override fun onResponse(

                    call: Call<EPGResponse>,

                    response: Response<EPGResponse>

                ) {

                    val epg =

                        response.body()
                            ?.epg_listings
                            ?: emptyList()

                    if (epg.isEmpty()) {

                        txtNow.text =
                            "Now: Not Available"

                        txtNext.text = ""

                        epgProgress.progress = 0

                        return
                    }
                    val current =
                        epg.firstOrNull()
                            ?: return

                    txtNow.text =

                        "Now: " +
                                decodeBase64(
                                    current.title
                                ) +

                                " (" +

                                formatTime(
                                    current.start
                                ) +

                                " - " +

                                formatTime(
                                    current.end
                                ) +

                                ")"

                    val next =
                        epg.getOrNull(1)

                    txtNext.text =

                        if (next != null) {

                            "Next: " +

                                    decodeBase64(
                                        next.title
                                    ) +

                                    " (" +

                                    formatTime(
                                        next.start
                                    ) +

                                    ")"

                        } else {

                            ""
                        }

                    // Set once right away; startProgressUpdater then keeps it current from
                    // currentStart and currentEnd.
                    epgProgress.progress =
                        getProgress(

                            current.start,

                            current.end
                        )

                    // Missing times become empty strings, which fail to parse in getProgress and
                    // give 0.
                    currentStart =
                        current.start ?: ""

                    currentEnd =
                        current.end ?: ""

                    startProgressUpdater()
                }

                override fun onFailure(

                    call: Call<EPGResponse>,

                    t: Throwable

                ) {

                    txtNow.text =
                        "Now: Not Available"

                    txtNext.text = ""

                    epgProgress.progress = 0
                }
            }
        )
    }

    /**
     * Decodes a Base64 programme title as UTF-8; if decoding throws, it returns the input
     * unchanged, or an empty string for null.
     */
    fun decodeBase64(text: String?): String {

        return try {

            String(

                Base64.decode(
                    text,
                    Base64.DEFAULT
                ),

                Charsets.UTF_8
            )

        } catch (e: Exception) {

            text ?: ""
        }
    }

    /**
     * Turns a server time such as one ending in 20:05:00 into 20:05; any parse failure, including
     * null or empty input, gives an empty string.
     */
    fun formatTime(time: String?): String {

        return try {

            val input =

                SimpleDateFormat(

                    "yyyy-MM-dd HH:mm:ss",

                    Locale.getDefault()
                )

            val output =

                SimpleDateFormat(

                    "HH:mm",

                    Locale.getDefault()
                )

            val date =

                input.parse(
                    time ?: ""
                )

            output.format(date!!)

        } catch (e: Exception) {

            ""
        }
    }

    /**
     * Percentage of the programme elapsed, clamped to 0..100. For a slot of 20:00 to 21:00 at
     * 20:15, total is 3,600,000 ms and passed 900,000 ms, so the result is 25. Before the start it
     * is 0, after the end 100, and a non-positive length or an unparsable time also gives 0.
     */
    fun getProgress(
        start: String?,
        end: String?
    ): Int {

        return try {

            val format =

                SimpleDateFormat(

                    "yyyy-MM-dd HH:mm:ss",

                    Locale.getDefault()
                )

            val startTime =

                format.parse(
                    start ?: ""
                )?.time ?: 0L

            val endTime =

                format.parse(
                    end ?: ""
                )?.time ?: 0L

            val now =
                System.currentTimeMillis()

            val total =
                endTime - startTime

            val passed =
                now - startTime

            if (total > 0) {

                ((passed * 100) / total)
                    .toInt()
                    .coerceIn(0, 100)

            } else {

                0
            }

        } catch (e: Exception) {

            0
        }
    }

    /**
     * Recomputes the progress bar every 1000 ms by reposting itself. Clearing the handler first
     * stops repeated loadEPG calls from stacking several loops.
     */
    private fun startProgressUpdater() {

        handler.removeCallbacksAndMessages(null)

        val runnable =

            object : Runnable {

                override fun run() {

                    epgProgress.progress =

                        getProgress(

                            currentStart,

                            currentEnd
                        )

                    handler.postDelayed(
                        this,
                        1000
                    )
                }
            }

        handler.post(runnable)
    }

    /**
     * Starts the heartbeat each time the screen returns to the foreground and reports "Live TV" as
     * the current screen.
     */
    override fun onResume() {

        super.onResume()

        HeartbeatManager.start(this)

        HeartbeatManager.updateScreen(

            "Live TV"
        )
    }

    /**
     * Stops the progress loop and releases the player when the screen is hidden. Setting the
     * player to null makes playPreview build a fresh one on its next call.
     */
    override fun onStop() {

        super.onStop()

        handler.removeCallbacksAndMessages(null)

        player?.release()

        player = null
    }

    /**
     * Back finishes this activity directly and consumes the key; every other key goes to the
     * default handling.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {

        if (
            keyCode ==
            KeyEvent.KEYCODE_BACK
        ) {

            finish()

            return true
        }

        return super.onKeyDown(

            keyCode,

            event
        )
    }
}
