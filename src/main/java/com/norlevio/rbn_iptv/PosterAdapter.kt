/*
 * Generic RecyclerView adapter that gets each tile's text and image URL through the title and
 * image lambdas and inflates whichever layout the subclass passes. A tap or a long press reports
 * the bound item.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Poster tiles (movies and series, TV and phone): a title and an image per item, tap and long press.
 */
open class PosterAdapter<T>(
    private val list: List<T>,
    private val title: (T) -> String,
    private val image: (T) -> String?,
    private val onClick: (T) -> Unit,
    private val onLongClick: (T) -> Unit,
    private val layout: Int
) : RecyclerView.Adapter<PosterAdapter.ViewHolder>() {

    /**
     * Any layout passed in must contain views with the ids poster and title, or these non-null
     * properties fail when a holder is built.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.title.text = title(item)

        Glide.with(holder.itemView.context)
            .load(image(item))
            .placeholder(R.drawable.bg_card)
            .into(holder.poster)

        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            // Returning true consumes the long press, so the tap listener does not fire as well.
            true
        }

        // D-pad focus
        holder.itemView.setOnFocusChangeListener { v, focused ->
            v.animate()
                .scaleX(if (focused) 1.08f else 1f)
                .scaleY(if (focused) 1.08f else 1f)
                .setDuration(150)
                .start()
            // The focused tile grows to 1.08 over 150 ms and is raised above its neighbours.
            v.elevation = if (focused) 12f else 0f
        }
    }
}
