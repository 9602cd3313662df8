/*
 * Shows one series' seasons and episodes. onCreate reads the login and series id from the
 * launching Intent, sets up a three-column episode grid and a season list, then loadSeries fetches
 * the series info asynchronously. When the reply arrives, the season keys fill the season list and
 * the first season's episodes fill the grid. Tapping a season swaps the grid contents and the
 * banner text. Tapping an episode builds a stream URL from the stored login and the episode's id
 * and extension, then opens PlayerActivity. user, pass and seriesId must be set before loadSeries
 * runs, because both the request and the URL read them.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivityMobile : AppCompatActivity() {

    private lateinit var recyclerEpisodes: RecyclerView
    private lateinit var recyclerSeasons: RecyclerView
    private lateinit var txtBannerTitle: TextView
    private lateinit var episodeAdapter: EpisodeAdapter

    private lateinit var user: String
    private lateinit var pass: String
    private lateinit var seriesId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details_mobile)

        recyclerEpisodes = findViewById(R.id.recyclerEpisodes)
        recyclerSeasons = findViewById(R.id.recyclerSeasons)
        txtBannerTitle = findViewById(R.id.txtBannerTitle)

        recyclerEpisodes.layoutManager = GridLayoutManager(this, 3)
        recyclerSeasons.layoutManager = LinearLayoutManager(this)

        user = intent.getStringExtra("user") ?: ""
        pass = intent.getStringExtra("pass") ?: ""
        // A missing series_id extra yields "0", and that value is still sent to the API.
        seriesId = intent.getIntExtra("series_id", 0).toString()
        Log.d("SERIES", "SeriesId = $seriesId")

        // The adapter starts empty; loadSeries fills it through updateData once the reply arrives.
        episodeAdapter = EpisodeAdapter(
            ArrayList(),
            user,
            pass,
            { episode ->
                val url =
                    "http://iptv.example:8880/series/$user/$pass/${episode.id}.${episode.container_extension}"
                // For an episode with id 42 and extension mkv, the URL ends in /42.mkv. The
                // player's name is the banner text, so it reads like "SEASON - 1" rather than an
                // episode title.
                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("name", txtBannerTitle.text.toString())
                startActivity(intent)
            },
            {
            }
        )

        recyclerEpisodes.adapter = episodeAdapter

        loadSeries()
    }

    private fun loadSeries() {

        val api = RetrofitClient.instance

        api.getSeriesInfo(
            user,
            pass,
            "get_series_info",
            seriesId
        ).enqueue(object : Callback<SeriesInfo> {

            override fun onResponse(
                call: Call<SeriesInfo>,
                response: Response<SeriesInfo>
            ) {

                // Retrofit gives a null body for non-success HTTP codes or an empty reply, so
                // those cases end here with only a log line.
                val data = response.body()

                if (data == null) {
                    Log.e("SERIES", "Response is NULL")
                    return
                }
                val seasonMap = data.episodes

                if (seasonMap.isEmpty()) {
                    Log.e("SERIES", "No episodes found")
                    return
                }

                // Season order follows the map's iteration order, and the season shown first below
                // is whichever key comes first in it.
                val seasonList = seasonMap.keys.toList()
                Log.d("SERIES", "Seasons size = ${seasonList.size}")

                recyclerSeasons.adapter =
                    SeasonAdapterMobile(seasonList) { season ->
                        val episodes = seasonMap[season] ?: emptyList()
                        Log.d("SERIES", "Episodes size = ${episodes.size}")
                        episodeAdapter.updateData(episodes)
                        recyclerEpisodes.scrollToPosition(0)
                        txtBannerTitle.text = "SEASON - ${season}"
                    }

                // Indexing is safe because an empty map already returned above; the first season
                // is shown without a tap.
                val firstSeason = seasonList[0]
                val episodes = seasonMap[firstSeason] ?: emptyList()

                episodeAdapter.updateData(episodes)
                txtBannerTitle.text = "SEASON - $firstSeason"
            }

            override fun onFailure(
                call: Call<SeriesInfo>,
                t: Throwable
            ) {
                // Falls back to a fixed text when the exception carries no message.
                Toast.makeText(this@SeriesDetailsActivityMobile, t.localizedMessage ?: "Network Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so it also runs after returning from the
        // player.
        HeartbeatManager.start(this)
    }
}
