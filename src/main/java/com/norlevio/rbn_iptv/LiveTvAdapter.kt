/*
 * Shows a list of Channel rows for a TV screen driven by D-pad focus. Each bind fills in the name
 * and fades in the logo loaded by Glide. It shows the favorite marker only when FavoritesManager
 * holds the channel's stream id, and it wires three listeners. A click hands the channel to
 * onClick. A long press toggles the favorite and rebinds the row. Gaining focus enlarges the row
 * and asks the hosting LiveTvActivity to play a preview and load the guide for that channel.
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

class LiveTvAdapter(

    private val list: List<Channel>,
    private val onClick: (Channel) -> Unit

) : RecyclerView.Adapter<LiveTvAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val img: ImageView = view.findViewById(R.id.logo)
        val txt: TextView = view.findViewById(R.id.name)
        val live: TextView = view.findViewById(R.id.liveBadge)
        val favorite: ImageView = view.findViewById(R.id.imgFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = list[position]

        holder.txt.text = item.name


        // Favorites are read again on every bind and hold ids as strings, so stream_id is
        // converted with toString before the lookup.
        val favorites =
            FavoritesManager.getFavorites(holder.itemView.context)

        holder.favorite.visibility =
            if (favorites.contains(item.stream_id.toString()))
                View.VISIBLE
            else
                View.GONE
        // ANIMATED LOGO LOAD

        holder.img.alpha = 0f

        Glide.with(holder.itemView.context)
            .load(item.stream_icon)
            .into(holder.img)

        // The logo fades from the alpha of 0 set above to 1 over 300 ms, and the fade starts
        // without waiting for Glide to finish loading.
        holder.img.animate()
            .alpha(1f)
            .setDuration(300)
            .start()

        // The live badge is shown on every row, whatever the channel.
        holder.live.visibility = View.VISIBLE

        holder.itemView.setOnClickListener {

            onClick(item)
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

            // The row is rebound at its current bindingAdapterPosition, not at the position
            // captured during this bind, so the favorite marker is updated from the toggled state.
            notifyItemChanged(holder.bindingAdapterPosition)

            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        // D-PAD FOCUS

        holder.itemView.setOnFocusChangeListener { v, focused ->

            v.scaleX = if (focused) 1.10f else 1f
            // The focused row grows by 10 percent, and its logo is scaled a further 15 percent
            // inside it.
            v.scaleY = if (focused) 1.10f else 1f

            if (focused) {

                holder.img.animate()
                    .scaleX(1.15f)
                    .scaleY(1.15f)
                    .setDuration(150)
                    .start()

                // The cast means this focus path only works when the row's context is a
                // LiveTvActivity.
                val activity =
                    v.context as LiveTvActivity

                val streamUrl =
                    "http://stream.example:8880/live/${activity.user}/${activity.pass}/${item.stream_id}.ts"

                activity.playPreview(streamUrl)

                activity.loadEPG(item.stream_id.toString())

            } else {

                // When focus leaves the row, the logo is scaled back to its normal size and the
                // row returns to a scale of 1.
                holder.img.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start()
            }
        }
    }
}
