/*
 * Builds a TV-style series detail screen operated with the D-pad. It fetches the series over
 * Retrofit, lists its seasons in a vertical list and the chosen season's episodes in a 3-column
 * grid. An episode can play inline in the banner or be handed to PlayerActivity as a stream URL.
 * Clicking a season swaps the grid contents, resets the banner and records lastSeasonPosition,
 * which the LEFT-key handler later uses to return focus. The single ExoPlayer is built in
 * onCreate, paused in onPause and released in onDestroy.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : AppCompatActivity() {

    private lateinit var recyclerEpisodes: RecyclerView
    private lateinit var recyclerSeasons: RecyclerView
    private lateinit var imgBanner: ImageView
    private lateinit var imgBannerBlur: ImageView
    private lateinit var txtBannerTitle: TextView
    private lateinit var playerView: PlayerView

    private lateinit var episodeAdapter: EpisodeAdapter

    /**
     * user, pass and seriesId come from the launching intent's extras and default to empty
     * strings; they feed both the stream URLs and the series-info request.
     */
    private var user = ""
    private var pass = ""
    private var seriesId = ""
    /**
     * Set when the response arrives; while it is null, both banners load the bg_card drawable
     * instead.
     */
    private var seriesCover: String? = null

    /**
     * Nullable so onDestroy can drop it after release; every use goes through ?., so later calls
     * do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Index in the seasons list of the last clicked season; starts at 0, matching the season shown
     * on first load, and is where LEFT from the grid's first column sends focus.
     */
    private var lastSeasonPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)

        recyclerEpisodes = findViewById(R.id.recyclerEpisodes)
        recyclerSeasons  = findViewById(R.id.recyclerSeasons)

        imgBanner = findViewById(R.id.imgBanner)
        imgBannerBlur = findViewById(R.id.imgBannerBlur)
        txtBannerTitle = findViewById(R.id.txtBannerTitle)
        playerView = findViewById(R.id.playerView)

        // ==============================
        // PLAYER INIT
        // ==============================
        player = ExoPlayer.Builder(this).build()
        playerView.player = player

        // ==============================
        // GRID DE EPISODIOS (3 POR FILA)
        // ==============================
        recyclerEpisodes.layoutManager = GridLayoutManager(this, 3)

        // ==============================
        // TÍTULOS DE TEMPORADA
        // ==============================
        recyclerSeasons.layoutManager = LinearLayoutManager(this)

        user = intent.getStringExtra("user") ?: ""
        pass = intent.getStringExtra("pass") ?: ""
        seriesId = intent.getStringExtra("series_id") ?: ""

        // First callback opens the episode full-screen in PlayerActivity; second plays it inline
        // in the banner. EpisodeAdapter decides which event fires each one.
        episodeAdapter = EpisodeAdapter(
            mutableListOf(),
            user,
            pass,
            { episode ->
                val streamUrl = "http://iptv.example:8880/series/$user/$pass/${episode.id}.${episode.container_extension}"
                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("url", streamUrl)
                intent.putExtra("name", txtBannerTitle.text.toString()) // Nombre de la serie/capítulo
                intent.putExtra("is_vod", true)
                startActivity(intent)
            },
            { episode ->
                txtBannerTitle.text = episode.title
                val streamUrl =
                    "http://iptv.example:8880/series/$user/$pass/${episode.id}.${episode.container_extension}"

                playerView.visibility = View.VISIBLE
                imgBanner.visibility = View.GONE

                // Stops the current stream before the new item replaces it; prepare then play
                // starts the new episode.
                player?.stop()
                player?.setMediaItem(MediaItem.fromUri(streamUrl))
                player?.prepare()
                player?.play()
            }
        )

        recyclerEpisodes.adapter = episodeAdapter
        setupNavigation()
        loadSeriesInfo()
    }

    // ==============================
    // DPAD NAVIGATION NETFLIX STYLE
    // ==============================
    private fun setupNavigation() {
        // 🔹 TÍTULOS → EPISODIOS (PRIMER EPISODIO)
        rowKeys(recyclerSeasons) { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                // post defers the focus request past the current key event; findViewByPosition
                // returns null when item 0 is not laid out, and focus then stays where it is.
                recyclerEpisodes.post {
                    val firstEpisodeView = recyclerEpisodes.layoutManager?.findViewByPosition(0)
                    firstEpisodeView?.requestFocus()
                }
                true
            } else false
        }

        // 🔹 EPISODIOS → TÍTULOS (TEMPORADA ACTIVA)
        rowKeys(recyclerEpisodes) { row, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@rowKeys false

            // Only from the first of the 3 columns; inside the grid LEFT moves as usual.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && recyclerEpisodes.getChildAdapterPosition(row) % 3 == 0) {

                // Position 6 is in the first column (6 % 3 == 0), so LEFT there jumps to the
                // seasons; position 7 falls through to normal grid movement. The cast relies on
                // the LinearLayoutManager set in onCreate.
                val lm = recyclerSeasons.layoutManager as LinearLayoutManager

                recyclerSeasons.post {
                    val seasonView = lm.findViewByPosition(lastSeasonPosition)
                    seasonView?.requestFocus()
                }
                true
            } else false
        }
    }

    // A focused row gets the keys before its list does, so each row carries the list's listener.
    private fun rowKeys(list: RecyclerView, listener: View.OnKeyListener) =
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Setting the listener on attach covers both new and recycled rows; detach leaves it
            // alone because the next attach overwrites it.
            override fun onChildViewAttachedToWindow(view: View) = view.setOnKeyListener(listener)
            override fun onChildViewDetachedFromWindow(view: View) {}
        })

    // ==============================
    // CARGAR SERIE Y TEMPORADAS
    // ==============================
    private fun loadSeriesInfo() {
        // The call is asynchronous; on Android, Retrofit delivers callbacks on the main thread, so
        // views are touched directly inside them.
        RetrofitClient.instance.getSeriesInfo(
            user, pass, "get_series_info", seriesId
        ).enqueue(object : Callback<SeriesInfo> {
            override fun onResponse(call: Call<SeriesInfo>, response: Response<SeriesInfo>) {
                // A null body yields an empty map, so no seasons or episodes are shown.
                val series = response.body()
                seriesCover = series?.info?.cover

                val episodesMap = series?.episodes ?: emptyMap()
                // Season order is the map's key order; the first key becomes the season shown
                // initially.
                val seasons = episodesMap.keys.toList()

                // --- CONFIGURAR ADAPTADOR DE TÍTULOS DE TEMPORADA ---
                recyclerSeasons.adapter = SeasonAdapter(seasons) { season ->
                    lastSeasonPosition = seasons.indexOf(season)
                    // A season with no entry gives an empty grid and an empty banner title.
                    val seasonEpisodes = episodesMap[season] ?: emptyList()

                    episodeAdapter.updateData(seasonEpisodes)
                    // Scrolls back to the top so the RIGHT-key handler finds item 0 laid out.
                    recyclerEpisodes.scrollToPosition(0)

                    // Actualiza el banner con el primer episodio de la temporada
                    val firstEpisode = seasonEpisodes.firstOrNull()
                    txtBannerTitle.text = firstEpisode?.title ?: ""
                    // Changing season stops inline playback and brings the cover image back in
                    // place of the player.
                    player?.stop()
                    playerView.visibility = View.GONE
                    imgBanner.visibility = View.VISIBLE
                    Glide.with(this@SeriesDetailsActivity)
                        .load(seriesCover ?: R.drawable.bg_card)
                        .into(imgBanner)
                    Glide.with(this@SeriesDetailsActivity)
                        .load(seriesCover ?: R.drawable.bg_card)
                        .into(imgBannerBlur)
                }

                // --- CARGAR PRIMERA TEMPORADA DE INICIO ---
                if (seasons.isNotEmpty()) {
                    // Mirrors the season click for the first season but leaves the player alone,
                    // since nothing has been loaded into it yet.
                    val firstSeason = seasons[0]
                    val firstEpisodes = episodesMap[firstSeason] ?: emptyList()
                    episodeAdapter.updateData(firstEpisodes)
                    txtBannerTitle.text = firstEpisodes.firstOrNull()?.title ?: ""
                    Glide.with(this@SeriesDetailsActivity)
                        .load(seriesCover ?: R.drawable.bg_card)
                        .into(imgBanner)
                    Glide.with(this@SeriesDetailsActivity)
                        .load(seriesCover ?: R.drawable.bg_card)
                        .into(imgBannerBlur)
                }
            }

            override fun onFailure(call: Call<SeriesInfo>, t: Throwable) {
                // Shows the throwable's message, or a fallback text when it has none; the lists
                // stay empty.
                Toast.makeText(this@SeriesDetailsActivity, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The heartbeat starts on every resume; onPause only pauses the player, so resuming keeps the
     * loaded stream.
     */
    override fun onResume() { super.onResume(); HeartbeatManager.start(this) }
    override fun onPause() { super.onPause(); player?.pause() }
    override fun onDestroy() { super.onDestroy(); player?.release(); player = null }
}
