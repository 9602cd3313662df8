/*
 * Binds Channel items to poster cells in a RecyclerView and loads each icon with Glide. Tapping a
 * cell builds a stream URL from the type, the credentials and the stream id. It then opens
 * MovieDetailsActivity with the name, icon, URL and stream id as extras.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class HorizontalAdapter(
    private val list: List<Channel>,
    private val type: String,   // live / movie / series
    private val user: String,
    private val pass: String
) : RecyclerView.Adapter<HorizontalAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = list[position]

        // 🔥 Poster load
        Glide.with(holder.itemView.context)
            .load(item.stream_icon)
            .into(holder.poster)

        // 🔥 CLICK (MovieDetailsActivity open)
        holder.itemView.setOnClickListener {

            val baseUrl = "http://iptv.example:8880"

            // "movie" and "series" use the type as the path segment plus the item's container
            // extension, with mp4 as the default. Any other type, "live" included, gets a live
            // path ending in .m3u8. For example, type "movie" with stream_id 42 and no extension
            // gives a path ending in /movie/user/pass/42.mp4.
            val finalUrl = when (type) {

                "movie", "series" -> {
                    val ext = item.container_extension ?: "mp4"
                    "$baseUrl/$type/$user/$pass/${item.stream_id}.$ext"
                }

                else -> {
                    "$baseUrl/live/$user/$pass/${item.stream_id}.m3u8"
                }
            }

            val intent = Intent(holder.itemView.context, MovieDetailsActivity::class.java)

            intent.putExtra("name", item.name)
            intent.putExtra("icon", item.stream_icon)
            intent.putExtra("url", finalUrl)
            intent.putExtra("stream_id", item.stream_id)

            holder.itemView.context.startActivity(intent)
        }
    }
}
