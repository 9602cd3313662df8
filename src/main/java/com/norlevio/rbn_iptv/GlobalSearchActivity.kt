/*
 * Hosts a search screen. Each edit in the search box, and each tap on a filter chip, sends the
 * current text and filter to GlobalSearchViewModel, or clears the results when the text is blank.
 * The view model's rows LiveData fills GlobalSearchAdapter and shows or hides the empty-state
 * label. Clicking a result reads the saved login from SharedPreferences and builds either a stream
 * URL or a series request. It then starts the matching screen and closes this one.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GlobalSearchActivity : AppCompatActivity(),
    GlobalSearchAdapter.OnSearchClickListener {
    private lateinit var edtSearch: EditText
    private lateinit var txtEmpty: TextView

    private lateinit var adapter: GlobalSearchAdapter
    private lateinit var viewModel: GlobalSearchViewModel
    /**
     * Filter for the next search, starting as ALL. Only the chip buttons change it, so typing
     * keeps whichever chip was last pressed.
     */
    private var currentFilter = SearchType.ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_search)

        edtSearch = findViewById(R.id.edtSearch)
        txtEmpty = findViewById(R.id.txtEmpty)
        val recycler: RecyclerView = findViewById(R.id.recyclerSearch)

        adapter = GlobalSearchAdapter(this)

        // Each chip only swaps the filter and reruns the current text through searchAgain, so
        // results update without retyping.
        findViewById<TextView>(R.id.btnAll).setOnClickListener {
            currentFilter = SearchType.ALL
            searchAgain()
        }

        findViewById<TextView>(R.id.btnLive).setOnClickListener {
            currentFilter = SearchType.LIVE
            searchAgain()
        }

        findViewById<TextView>(R.id.btnMovie).setOnClickListener {
            currentFilter = SearchType.MOVIE
            searchAgain()
        }

        findViewById<TextView>(R.id.btnSeries).setOnClickListener {
            currentFilter = SearchType.SERIES
            searchAgain()
        }


        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        viewModel = ViewModelProvider(this)[GlobalSearchViewModel::class.java]
        // The query handed to the adapter is read when rows arrive, not when the search began, so
        // highlighting follows what the box holds now. An empty list, including the one after
        // clear(), shows the empty label.
        viewModel.rows.observe(this) { rows ->
            adapter.submitList(rows, edtSearch.text.toString())
            txtEmpty.visibility =
                if (rows.isEmpty()) View.VISIBLE else View.GONE
        }



        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Runs on every keystroke. A blank or whitespace-only query clears the results
                // instead of searching.
                val query = s.toString()
                if (query.isBlank()) {
                    viewModel.clear()
                } else {
                    viewModel.search(query, currentFilter)
                }
            }

        })
        setupChipFocus(findViewById(R.id.btnAll))
        setupChipFocus(findViewById(R.id.btnLive))
        setupChipFocus(findViewById(R.id.btnMovie))
        setupChipFocus(findViewById(R.id.btnSeries))
    }

    override fun onItemClick(item: GlobalSearchItem) {


        // Missing credentials fall back to empty strings, so the URLs and extras below are still
        // built, with empty user and pass parts.
        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        val user = prefs.getString("user", "") ?: ""
        val pass = prefs.getString("pass", "") ?: ""

        when (item.type) {

            // LIVE
            SearchType.LIVE -> {
                // LIVE and MOVIE items must carry a Channel in data, and SERIES items a Series;
                // any other object makes the cast throw.
                val channel = item.data as Channel
                val liveUrl =
                    "http://iptv-server.example:8880/live/$user/$pass/${channel.stream_id}.ts"
                // Only live channels are recorded in history, by stream id, before playback
                // starts.
                HistoryManager.add(this, channel.stream_id)

                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("url", liveUrl)
                intent.putExtra("name", channel.name)
                startActivity(intent)
                // finish() removes the search screen from the back stack, so leaving the player
                // does not return here.
                finish()
            }

            // MOVIE
            SearchType.MOVIE -> {
                val movie = item.data as Channel
                // A null container_extension defaults to mp4: stream_id 42 with no extension gives
                // a path ending in /42.mp4.
                val ext = movie.container_extension ?: "mp4"
                val movieUrl =
                    "http://iptv-server.example:8880/movie/$user/$pass/${movie.stream_id}.$ext"

                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("url", movieUrl)
                intent.putExtra("name", movie.name)
                intent.putExtra("is_vod", true)
                startActivity(intent)
                finish()
            }

            // SERIES
            SearchType.SERIES -> {
                val series = item.data as Series
                val intent =
                    Intent(this, SeriesDetailsActivity::class.java)
                // The series id is sent as a string, and the credentials travel as separate extras
                // rather than inside a URL.
                intent.putExtra("series_id", series.series_id.toString())
                intent.putExtra("user", user)
                intent.putExtra("pass", pass)
                intent.putExtra("is_vod", true)
                startActivity(intent)
                finish()
            }

            // Clicking an item typed ALL starts nothing and leaves this screen open.
            SearchType.ALL -> {
                // never open ALL
            }
        }
    }

    /**
     * Applies the same blank check as the text watcher, for use after a filter change.
     */
    private fun searchAgain() {
        val query = edtSearch.text.toString()

        if (query.isBlank()) {
            viewModel.clear()
        } else {
            viewModel.search(query, currentFilter)
        }
    }

    /**
     * Scales a focused chip to 110% and dims an unfocused one to 85% opacity, so focus-based
     * navigation shows which chip is selected.
     */
    private fun setupChipFocus(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.1f else 1f)
                .scaleY(if (hasFocus) 1.1f else 1f)
                .setDuration(120)
                .start()

            v.alpha = if (hasFocus) 1f else 0.85f
        }
    }
}
