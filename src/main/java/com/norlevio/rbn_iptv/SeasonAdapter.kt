/*
 * Shows each season string as a row labelled Season N, with one selected row and a separate focus
 * background. A click moves the selection, rebinds the old and new rows and reports the season.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapter(
    private val list: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first season appears selected before any click.
     */
    private var selectedPosition = 0

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txt: TextView = view.findViewById(R.id.txtSeason)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val season = list[position]

        holder.txt.text = "Season $season"

        val normal =
            if (position == selectedPosition) R.drawable.bg_season_selected
            else android.R.color.transparent

        // Checking focus at bind time keeps the focus background on a focused row that is rebound
        // after a click.
        holder.itemView.setBackgroundResource(
            if (holder.itemView.hasFocus()) R.drawable.bg_season_focus else normal
        )

        // D-pad focus highlights, click selects the season
        holder.itemView.setOnFocusChangeListener { v, focused ->
            v.setBackgroundResource(if (focused) R.drawable.bg_season_focus else normal)
        }

        holder.itemView.setOnClickListener {
            val previous = selectedPosition
            selectedPosition = position
            // Rebinding the old row clears its selected background; when the same row is clicked
            // again, both calls name that one row.
            notifyItemChanged(previous)
            notifyItemChanged(position)
            onClick(season)
        }
    }
}
