/*
 * Shows categories as tappable rows, keeping one row highlighted as the current choice. Binding
 * sets each row's label and highlight; a tap moves the stored selected index, refreshes the old
 * and new rows so their highlight switches, then passes the item to onClick.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapterMobile(
    private val list: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapterMobile.ViewHolder>() {

    /**
     * Index of the highlighted row; starting at 0 means the first row is highlighted before any
     * tap.
     */
    private var selectedPosition = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_mobile, parent, false)
        return ViewHolder(v)
    }


    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pos = holder.bindingAdapterPosition
        // Skips binding while the holder has no position in this adapter, so the list lookup below
        // never gets NO_POSITION.
        if (pos == RecyclerView.NO_POSITION) return

        val item = list[pos]

        // The row whose category_id is "search" gets a fixed label; every other row shows its name
        // and count through a string resource.
        holder.text.text =
            if (item.category_id == "search")
                "🔍 Search"
            else
                holder.itemView.context.getString(
                    R.string.category_with_count,
                    item.category_name,
                    item.count.toString()
                )

        holder.itemView.isSelected = pos == selectedPosition

        holder.itemView.setOnClickListener {
            val previous = selectedPosition
            selectedPosition = pos

            // The highlight is only set during binding, so both the old and the new row must be
            // rebound for the change to show.
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)

            onClick(item)
        }
    }

}
