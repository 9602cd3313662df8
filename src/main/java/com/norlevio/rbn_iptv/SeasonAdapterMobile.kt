/*
 * Lists season labels in a RecyclerView and highlights one selected row. A tap stores the row's
 * position, rebinds all rows so the old highlight clears, then hands that season string to the
 * callback.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapterMobile(
    private val list: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<SeasonAdapterMobile.ViewHolder>() {

    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private var selectedPosition = 0

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txt: TextView = view.findViewById(R.id.txtSeason)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season_mobile, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val season = list[position]

        holder.txt.text = "Season - $season"

        // HIGHLIGHT
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.bg_season_selected)
        } else {
            holder.itemView.setBackgroundResource(android.R.color.transparent)
        }

        holder.itemView.setOnClickListener {
            selectedPosition = position
            // A full rebind is needed so the previously highlighted row also resets its
            // background.
            notifyDataSetChanged()

            onClick(season)
        }
    }
}
