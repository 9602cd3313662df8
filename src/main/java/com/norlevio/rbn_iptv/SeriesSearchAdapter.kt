/*
 * Lists series search results as numbered rows with a cover image, and passes a clicked row's
 * series to the caller's onClick. The adapter keeps its own copy of the list, filled at
 * construction and replaced by update. Each bound row also gets a focus listener that enlarges and
 * raises the row and changes its number's color while it is focused, which serves key or remote
 * navigation.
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

class SeriesSearchAdapter(
    private val context: Context,
    list: List<Series>,
    private val onClick: (Series) -> Unit
) : RecyclerView.Adapter<SeriesSearchAdapter.ViewHolder>() {

    /**
     * This is an own copy, so later changes to the caller's list don't show until update is
     * called.
     */
    private val series = ArrayList<Series>()

    init {
        series.addAll(list)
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

        val item = series[position]

        // Numbers are 1-based and zero-padded to three digits: position 6 shows 007.
        holder.txtNumber.text = String.format("%03d", position + 1)
        holder.txtName.text = item.name

        // The launcher icon shows while the cover loads.
        Glide.with(context)
            .load(item.cover)
            .placeholder(R.mipmap.ic_launcher)
            .into(holder.imgLogo)

        holder.itemView.setOnClickListener {
            onClick(item)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->

            view.pivotX = 0f
            // With the pivot at the middle of the left edge, scaling grows the row rightward and
            // evenly up and down.
            view.pivotY = view.height / 2f

            if (hasFocus) {

                view.animate()
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .setDuration(120)
                    .start()

                // The row is raised so that, enlarged, it draws above its neighbors.
                view.elevation = 12f

                holder.txtNumber.setTextColor(0xFFFFFFFF.toInt())
                holder.txtName.setTextColor(0xFFFFFFFF.toInt())

            } else {

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()

                view.elevation = 0f

                // Only the number changes color when focus leaves; the name keeps the same color
                // in both states.
                holder.txtNumber.setTextColor(0xFFB0B0B0.toInt())
                holder.txtName.setTextColor(0xFFFFFFFF.toInt())
            }
        }
    }

    override fun getItemCount(): Int {
        return series.size
    }

    fun update(list: List<Series>) {

        series.clear()
        series.addAll(list)

        // Rebinds every row, which also renumbers them.
        notifyDataSetChanged()
    }
}
