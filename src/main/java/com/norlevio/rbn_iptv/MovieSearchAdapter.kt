/*
 * Binds movie channels into numbered search rows with a Glide-loaded logo and calls onClick with a
 * row's Channel when it is tapped. It keeps its own copy of the list, which update replaces
 * wholesale. A focused row scales slightly from its left edge and is raised.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class MovieSearchAdapter(
    private val context: Context,
    list: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<MovieSearchAdapter.ViewHolder>() {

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
        val view = LayoutInflater.from(context).inflate(R.layout.item_search_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val movie = movies[position]

        // Numbers are 1-based and zero-padded to three digits: position 0 shows "001" and position
        // 41 shows "042". From position 999 on, they run past three digits.
        holder.txtNumber.text = String.format("%03d", position + 1)
        holder.txtName.text = movie.name

        Glide.with(context)
            .load(movie.stream_icon)
            .placeholder(R.mipmap.ic_launcher)
            .into(holder.imgLogo)

        holder.itemView.setOnClickListener { onClick(movie) }

        // Focus animation: scale from the left edge and highlight the text
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->

            val pivot = v.height / 2f
            // The pivot sits at the left edge, halfway down, so the row grows rightward without
            // shifting left. Height is read at focus time, after layout.
            v.pivotX = 0f
            v.pivotY = pivot

            if (hasFocus) {
                v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(120).start()
                v.elevation = 12f

                holder.txtNumber.setTextColor(Color.WHITE)
                holder.txtName.setTextColor(Color.WHITE)

            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                v.elevation = 0f

                // When unfocused, only the number dims to grey; the name stays white in both
                // states.
                holder.txtNumber.setTextColor(Color.parseColor("#B0B0B0"))
                holder.txtName.setTextColor(Color.WHITE)
            }
        }
    }

    override fun getItemCount() = movies.size

    fun update(list: List<Channel>) {
        movies.clear()
        movies.addAll(list)
        // Rebinds every visible row, which also refreshes the row numbers.
        notifyDataSetChanged()
    }
}
