/*
 * Shows Channel rows for the touch layout, with the same name, logo fade and favorite marker as
 * the TV adapter but without a live badge or focus handling. A tap plays a short press animation
 * and only then calls onClick. A long press toggles the favorite through FavoritesManager, shows a
 * toast and rebinds the row.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class LiveTvAdapterMobile(

    private val list: List<Channel>,
    private val onClick: (Channel) -> Unit

) : RecyclerView.Adapter<LiveTvAdapterMobile.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val img = view.findViewById<ImageView>(R.id.logo)
        val txt = view.findViewById<TextView>(R.id.name)
        val favorite = view.findViewById<ImageView>(R.id.imgFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_mobile, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = list[position]

        holder.txt.text = item.name
        // The stored favorites are string ids, so the channel's stream_id is compared as a string.
        val favorites =
            FavoritesManager.getFavorites(holder.itemView.context)

        holder.favorite.visibility =
            if (favorites.contains(item.stream_id.toString()))
                View.VISIBLE
            else
                View.GONE

        holder.img.alpha = 0f

        Glide.with(holder.itemView.context)
            .load(item.stream_icon)
            .into(holder.img)

        // This is a 300 ms fade from 0 to 1 that runs while Glide loads the icon.
        holder.img.animate()
            .alpha(1f)
            .setDuration(300)
            .start()

        // The row shrinks to 96 percent over 80 ms, then grows back over 80 ms. onClick runs only
        // after both steps, about 160 ms after the tap.
        holder.itemView.setOnClickListener {

            holder.itemView
                .animate()
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(80)
                .withEndAction {

                    holder.itemView
                        .animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(80)
                        .withEndAction {

                            onClick(item)

                        }
                        .start()
                }
                .start()
        }
        holder.itemView.setOnLongClickListener {

            val context = holder.itemView.context

            val isFav =
                FavoritesManager.toggleFavorite(
                    context,
                    item.stream_id
                )

            Toast.makeText(
                context,
                if (isFav) "Added to Favorites"
                else "Removed from Favorites",
                Toast.LENGTH_SHORT
            ).show()

            // The row is rebound so the favorite marker matches the state that the toggle
            // returned.
            notifyItemChanged(holder.bindingAdapterPosition)

            // Returning true keeps the long press from also triggering the tap handler.
            true
        }

    }

}
