/*
 * Lays out episodes as focusable cards for remote or touch navigation and reports focus and clicks
 * through two callbacks. Each bound card gets its title, a placeholder image and a focus listener
 * that shows a border, enlarges the card and raises it while focused, then undoes this when focus
 * leaves. updateData replaces the whole backing list in place and redraws every row.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class EpisodeAdapter(
    private val list: MutableList<Episode>,
    private val user: String,
    private val pass: String,
    private val onClick: (Episode) -> Unit,
    private val onFocus: (Episode) -> Unit
)

    : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txtEpisode)
        val poster: ImageView = itemView.findViewById(R.id.imgPoster)
        val focusBorder: View = itemView.findViewById(R.id.focusBorder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val episode = list[position]

        // Episode name
        holder.title.text = episode.title ?: "Episode ${episode.id}"

        // Poster (placeholder background)
        holder.poster.scaleType = ImageView.ScaleType.CENTER_CROP
        // Every card loads the same bg_card drawable, so posters do not differ between episodes.
        Glide.with(holder.itemView.context)
            .load(R.drawable.bg_card)
            .centerCrop()
            .into(holder.poster)

        // Stable text
        holder.title.alpha = 0.95f

        // Click
        holder.itemView.setOnClickListener {
            onClick(episode)
        }

        // FOCUS HANDLING
        holder.itemView.isFocusable = true
        // Focusable in touch mode lets a card take focus from a tap as well as from D-pad moves,
        // so onFocus can fire in either case.
        holder.itemView.isFocusableInTouchMode = true

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->

            if (hasFocus) {
                // Runs whenever a card gains focus, before the border and animation are applied.
                onFocus(episode)
                // Show border only
                holder.focusBorder.visibility = View.VISIBLE

                // Scale + floating
                v.animate()
                    .scaleX(1.12f)
                    .scaleY(1.12f)
                    .setDuration(150)
                    .start()

                // Raised elevation draws the enlarged card above its neighbours so the 1.12 scale
                // is not covered.
                v.elevation = 30f

            } else {
                // Returns to scale 1.0 and zero elevation, so only the focused card stays
                // enlarged.
                holder.focusBorder.visibility = View.GONE

                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()

                v.elevation = 0f
            }
        }
    }

    /**
     * Mutates the list passed to the constructor, so the caller's list changes too; newList must
     * not be that same list, or clear() would empty it before addAll.
     */
    fun updateData(newList: List<Episode>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
