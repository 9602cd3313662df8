/*
 * Binds movie channels into numbered search rows, with a Glide logo that shows the launcher icon
 * as its placeholder and a click callback. Unlike the focus-driven adapter, it has no focus
 * animation or color change.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class MovieSearchAdapterMobile(
    private val context: Context,
    list: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<MovieSearchAdapterMobile.ViewHolder>() {

    /**
     * Holds its own copy of the rows, so later changes to the caller's list are not seen until
     * update is called.
     */
    private val movies = ArrayList<Channel>()

    init {
        movies.addAll(list)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtNumber: TextView = itemView.findViewById(R.id.txtNumber)
        val txtName: TextView = itemView.findViewById(R.id.txtChannelName)
        val imgLogo: ImageView = itemView.findViewById(R.id.imgLogo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_search_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]

        // Numbers are 1-based and zero-padded to three digits: position 7 shows "008".
        holder.txtNumber.text = String.format("%03d", position + 1)
        holder.txtName.text = movie.name

        Glide.with(context)
            .load(movie.stream_icon)
            .placeholder(R.mipmap.ic_launcher)
            .into(holder.imgLogo)

        // The listener is reset on each bind, so a recycled row calls onClick with the movie it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(movie) }
    }

    override fun getItemCount() = movies.size

    fun update(list: List<Channel>) {
        movies.clear()
        movies.addAll(list)
        notifyDataSetChanged()
    }
}
