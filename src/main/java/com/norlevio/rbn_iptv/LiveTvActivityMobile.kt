/*
 * Runs a mobile live-TV screen. It reads user and pass from the launching intent and fetches the
 * channel list. Each channel is copied with a built stream URL into ChannelRepository.channels,
 * and then the categories are fetched. Three fixed entries (search, recent, favorites) are put at
 * the top of the categories, each with a count; tapping an entry filters the shared channel list,
 * shows history or favorites, or opens a search dialog. Tapping a channel records it in
 * HistoryManager and starts PlayerActivity with url and name extras. Pull-to-refresh reruns the
 * channel load, and every onResume reloads categories.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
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

class LiveTvActivityMobile : AppCompatActivity() {

    /**
     * Kept in a field so showSearchDialog can refuse to open a second copy and onDestroy can
     * dismiss whichever dialog was created last.
     */
    private var searchDialog: AlertDialog? = null

    private lateinit var recyclerChannels: RecyclerView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var txtCategory: TextView

    /**
     * Set in onCreate from intent extras, falling back to an empty string when the extra is
     * absent; both values go into every request and into each stream URL.
     */
    lateinit var user: String
    lateinit var pass: String

    /**
     * Holds the channels exactly as the server returned them, with no built URL; it is used only
     * for per-category counts, while playback reads the URL-filled copies in ChannelRepository.
     */
    private var allChannels: List<Channel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_mobile)

        // ---------- INIT ----------

        txtCategory = findViewById(R.id.txtCategory)

        // Starting heading shown before any category is tapped; each category click replaces it
        // with that category's name.
        txtCategory.text = "All Channels"

        recyclerChannels =
            findViewById(R.id.recyclerChannels)

        recyclerCategories =
            findViewById(R.id.recyclerCategories)

        swipeRefresh =
            findViewById(R.id.swipeRefresh)

        // Returning true tells SwipeRefreshLayout a child can still scroll upward, so a downward
        // pull scrolls whichever list is not at its top instead of starting a refresh.
        swipeRefresh.setOnChildScrollUpCallback {

                _,

                _

            ->

            recyclerCategories.canScrollVertically(-1) ||
                    recyclerChannels.canScrollVertically(-1)
        }

        // ---------- RECYCLER ----------

        recyclerChannels.layoutManager =
            GridLayoutManager(this, 5)

        val layoutManager =
            LinearLayoutManager(this)

        // With prefetch off, category rows are created only as they are laid out, and the null
        // item animator below makes adapter updates change the rows without animation.
        layoutManager.isItemPrefetchEnabled = false

        recyclerCategories.layoutManager = layoutManager
        recyclerCategories.itemAnimator = null

        // On D-pad right, focus moves from the category list to the channel grid and then to its
        // first item. findViewHolderForAdapterPosition(0) is null when that item is not laid out,
        // for example when the grid is empty, so focus then stays on the grid itself. Returning
        // true consumes the key; other keys return false so default navigation still runs.
        recyclerCategories.setOnKeyListener {

                _,

                keyCode,

                event

            ->

            if (
                event.action ==
                KeyEvent.ACTION_DOWN &&
                keyCode ==
                KeyEvent.KEYCODE_DPAD_RIGHT
            ) {

                recyclerChannels.requestFocus()

                val firstChannel =
                    recyclerChannels
                        .findViewHolderForAdapterPosition(0)

                firstChannel?.itemView
                    ?.requestFocus()

                true

            } else false
        }

        // ---------- LOGIN ----------

        user =
            intent.getStringExtra("user") ?: ""

        pass =
            intent.getStringExtra("pass") ?: ""

        // A pull reloads channels, and the success callback then reloads categories too.
        swipeRefresh.setOnRefreshListener {
            loadData()
        }

        loadData()
    }

    /**
     * Both requests are asynchronous, so the UI updates happen in the callbacks. Categories are
     * fetched only after channels arrive, so that their counts use the fresh allChannels.
     */
    private fun loadData() {

        RetrofitClient
            .getInstance()
            .getLiveStreams(
                user,
                pass
            )
            .enqueue(object :
                Callback<List<Channel>> {

            override fun onResponse(

                call: Call<List<Channel>>,

                response:

                Response<List<Channel>>

            ) {

                // A response with no body, as Retrofit gives for error status codes, becomes an
                // empty list. The grid is then cleared instead of a toast being shown.
                allChannels =
                    response.body() ?: emptyList()

                swipeRefresh.isRefreshing =
                    false

                GlobalSearchRepository.addLiveTv(allChannels)

                // Clearing first keeps a refresh from appending a second copy of every channel to
                // the shared list.
                ChannelRepository.channels.clear()

                // Each channel is copied with only url replaced. For example, user "a", pass "b"
                // and stream_id 42 give a url ending in /live/a/b/42.ts.
                allChannels.forEach {

                    ChannelRepository.channels.add(

                        it.copy(

                            url =
                                buildUrl(it)
                        )
                    )
                }

                showChannels(
                    ChannelRepository.channels
                )

                loadCategories()
            }

            override fun onFailure(

                call: Call<List<Channel>>,

                t: Throwable

            ) {

                // On failure the spinner stops and the lists from the previous successful load
                // stay on screen.
                swipeRefresh.isRefreshing =
                    false

                Toast.makeText(this@LiveTvActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun loadCategories() {

        RetrofitClient
            .getInstance()
            .getLiveCategories(
                user,
                pass
            )
            .enqueue(object :
                Callback<List<Category>> {

            override fun onResponse(

                call:

                Call<List<Category>>,

                response:

                Response<List<Category>>

            ) {

                // Copied into a mutable list so the three fixed entries can be inserted ahead of
                // the server's categories.
                val categories =

                    (response.body()
                        ?: emptyList()).toMutableList()

                val favoriteIds =
                    FavoritesManager
                        .getFavorites(
                            this@LiveTvActivityMobile
                        )

                val favCount =
                    favoriteIds.size

                val history =
                    HistoryManager
                        .getHistory(
                            this@LiveTvActivityMobile
                        )

                val historyCount =
                    history.size

                // Inserting at 0, 1 and 2 in turn gives the order search, recent, favorites,
                // followed by the server's categories; the zero counts are overwritten by the loop
                // below.
                categories.add(

                    0,

                    Category(

                        "search",

                        "🔍 Search"
                    )
                )

                categories.add(

                    1,

                    Category(

                        "history",

                        "🕒 Recent",

                        count = 0
                    )
                )

                categories.add(

                    2,

                    Category(

                        "favorites",

                        "⭐ Favorites",

                        count = 0
                    )
                )

                // The history and favorites counts are the sizes of the stored id lists, even if
                // some ids match no loaded channel. Every other entry, including "search", counts
                // channels with the same category_id; for example, channels in categories "5", "5"
                // and "7" give category "5" a count of 2. If onResume runs this before channels
                // arrive, allChannels is empty and these counts are 0 until loadData's callback
                // calls it again.
                categories.forEach {

                    when (it.category_id) {

                        "history" -> {

                            it.count =
                                historyCount
                        }

                        "favorites" -> {

                            it.count =
                                favCount
                        }

                        else -> {

                            it.count =

                                allChannels.count { ch ->

                                    ch.category_id ==
                                            it.category_id
                                }
                        }
                    }
                }

                // A new adapter is built on each load. Its click handler sets the heading first
                // and then chooses the view by category_id.
                recyclerCategories.adapter =

                    CategoryAdapterMobile(

                        categories

                    ) {

                        txtCategory.text =
                            it.category_name

                        when (it.category_id) {

                            "favorites" -> {

                                showFavoriteChannels()
                            }

                            "search" -> {

                                showSearchDialog()
                            }

                            "history" -> {

                                showHistoryChannels()
                            }

                            else -> {

                                filterChannels(
                                    it.category_id
                                )
                            }
                        }
                    }
            }

            override fun onFailure(

                call:

                Call<List<Category>>,

                t: Throwable

            ) {

                // A failed category request only shows a toast; the existing category adapter is
                // left as it was.
                Toast.makeText(this@LiveTvActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Replaces the grid adapter on every call. A click rebuilds the URL from the current user and
     * pass, records the stream in history, and then starts the player.
     */
    private fun showChannels(

        list: List<Channel>

    ) {

        recyclerChannels.adapter =

            LiveTvAdapterMobile(

                list

            ) {

                val intent =

                    Intent(

                        this,

                        PlayerActivity::class.java

                    )

                intent.putExtra(

                    "url",

                    buildUrl(it)
                )

                intent.putExtra(

                    "name",

                    it.name
                )

                HistoryManager.add(

                    this,

                    it.stream_id
                )

                startActivity(intent)
            }
    }

    private fun filterChannels(

        categoryId: String

    ) {

        val filteredList =

            ChannelRepository.channels.filter {

                it.category_id ==
                        categoryId
            }

        // When no channel matches, as for a category with no channels, the full list is shown
        // instead of an empty grid.
        showChannels(

            if (
                filteredList.isEmpty()
            ) {

                ChannelRepository.channels

            } else {

                filteredList
            }
        )

        // Posting waits until the new adapter has been laid out, so the view holder at position 0
        // can exist when focus is requested.
        recyclerChannels.post {

            recyclerChannels.requestFocus()

            val firstChannel =

                recyclerChannels
                    .findViewHolderForAdapterPosition(0)

            firstChannel?.itemView
                ?.requestFocus()
        }
    }

    private fun showHistoryChannels() {

        val historyIds =

            HistoryManager.getHistory(

                this

            )

        // Ids are compared as strings through stream_id.toString(). The result keeps the
        // repository order, not the order in which channels were watched.
        val recentList =

            ChannelRepository.channels.filter {

                historyIds.contains(

                    it.stream_id.toString()
                )
            }

        // When nothing matches, a toast is shown and the grid keeps its previous contents,
        // although the click handler has already changed the heading.
        if (recentList.isEmpty()) {

            Toast.makeText(

                this,

                "No Recent Channels",

                Toast.LENGTH_SHORT

            ).show()

            return
        }

        showChannels(
            recentList
        )
    }

    private fun showFavoriteChannels() {

        val favoriteIds =

            FavoritesManager.getFavorites(

                this

            )

        // Filtering the same way as history: string ids, repository order, and on no match a toast
        // with the grid left as it was.
        val favoriteList =

            ChannelRepository.channels.filter {

                favoriteIds.contains(

                    it.stream_id.toString()
                )
            }

        if (
            favoriteList.isEmpty()
        ) {

            Toast.makeText(

                this,

                "No Favorite Channels",

                Toast.LENGTH_SHORT

            ).show()

            return
        }

        showChannels(

            favoriteList
        )
    }

    private fun buildUrl(

        channel: Channel

    ): String {

        // The path is /live/{user}/{pass}/{stream_id}.ts, so the result depends on the user and
        // pass fields as well as the channel.
        return "http://stream-host.example:8880/live/$user/$pass/${channel.stream_id}.ts"
    }

    private fun showSearchDialog() {

        // ---------- PREVENT DUPLICATE ----------

        if (
            searchDialog?.isShowing == true
        ) {
            return
        }

        val dialogView =

            LayoutInflater
                .from(this)
                .inflate(

                    R.layout.dialog_search_glass_mobile,

                    null
                )

        val edtSearch =

            dialogView.findViewById<EditText>(

                R.id.edtSearch

            )

        val recyclerSearch =

            dialogView.findViewById<RecyclerView>(

                R.id.recyclerSearch

            )

        val txtCount =

            dialogView.findViewById<TextView>(

                R.id.txtCount

            )

        val btnClose =

            dialogView.findViewById<ImageView>(

                R.id.btnClose

            )

        recyclerSearch.layoutManager =

            LinearLayoutManager(this)

        // Starts with the full channel list. Choosing a result dismisses the dialog before opening
        // the player, so the dialog is gone when the user returns.
        val adapter =

            SearchRecyclerAdapter(

                this,

                ChannelRepository.channels,

                { channel ->

                    searchDialog?.dismiss()

                    openPlayer(
                        channel
                    )
                }
            )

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

                    // The query is trimmed and lowercased and matched as a substring of the
                    // lowercased name; for example, "  BBC " becomes "bbc" and matches "bbc One".
                    // An empty query shows every channel.
                    val query =

                        s.toString()
                            .trim()
                            .lowercase()

                    val filteredList =

                        if (
                            query.isEmpty()
                        ) {

                            ChannelRepository.channels

                        } else {

                            ChannelRepository.channels.filter {

                                it.name
                                    .lowercase()
                                    .contains(query)
                            }
                        }

                    // The count follows each keystroke, so it always matches what the adapter
                    // shows.
                    txtCount.text =
                        "${filteredList.size} Channels"

                    adapter.update(
                        filteredList
                    )
                }

                override fun afterTextChanged(

                    s: Editable?

                ) {
                }
            }
        )

        recyclerSearch.adapter =
            adapter

        txtCount.text =

            "${ChannelRepository.channels.size} Channels"

        // A new dialog is created on each open and replaces the field's value, so the close button
        // and the result click dismiss this instance.
        searchDialog =

            AlertDialog
                .Builder(

                    this,

                    R.style.TransparentDialog

                )
                .setView(
                    dialogView
                )
                .create()

        // The window is available once create() has run, which is why the transparent background
        // and full-width layout are applied only after it.
        searchDialog?.window
            ?.setBackgroundDrawableResource(

                android.R.color.transparent

            )

        searchDialog?.window
            ?.setLayout(

                WindowManager.LayoutParams.MATCH_PARENT,

                WindowManager.LayoutParams.WRAP_CONTENT
            )

        btnClose.setOnClickListener {

            searchDialog?.dismiss()
        }

        searchDialog?.show()
    }

    override fun onDestroy() {

        // Dismissing a showing dialog before the activity goes avoids Android's leaked-window
        // error.
        searchDialog?.dismiss()

        super.onDestroy()
    }

    override fun onResume() {

        super.onResume()

        HeartbeatManager.start(this)

        HeartbeatManager.updateScreen(

            "Live TV"

        )

        // Runs on every return to the screen, so the recent and favorite counts pick up what
        // changed elsewhere. On first start this is in addition to the category load triggered by
        // loadData.
        loadCategories()
    }

    // ---------- OPEN PLAYER ----------

    private fun openPlayer(

        channel: Channel

    ) {

        // Records the stream in history before the player starts; the search dialog's result click
        // leads here.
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

        startActivity(
            intent
        )
    }
}
