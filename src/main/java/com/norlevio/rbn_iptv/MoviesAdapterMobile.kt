package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Also the TV grid adapter: MoviesActivity passes layout = R.layout.item_movie.
 */
class MoviesAdapterMobile(
    private val movies: List<Channel>,
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit,
    private val layout: Int = R.layout.item_movie_mobile
) : RecyclerView.Adapter<MoviesAdapterMobile.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = movies.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]

        holder.title.text = movie.name

        Glide.with(holder.itemView.context)
            .load(movie.stream_icon)
            .placeholder(R.drawable.bg_card)
            .into(holder.poster)

        holder.itemView.setOnClickListener { onClick(movie) }
        holder.itemView.setOnLongClickListener {
            onLongClick(movie)
            true
        }

        // D-pad focus (TV)
        holder.itemView.setOnFocusChangeListener { v, focused ->
            v.animate()
                .scaleX(if (focused) 1.08f else 1f)
                .scaleY(if (focused) 1.08f else 1f)
                .setDuration(150)
                .start()
            v.elevation = if (focused) 12f else 0f
        }
    }
}
