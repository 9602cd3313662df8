/*
 * Lists categories as rows and marks one as selected. A click moves the selection to that row and
 * passes the category to the caller's handler.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val list: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Row 0 starts selected, so a freshly built adapter highlights the first row.
     */
    private var selectedPosition = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.txtCategoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_row, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pos = holder.bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION) return

        val item = list[pos]

        holder.text.text =
            if (item.category_id == "search")
                item.category_name
            else
                holder.itemView.context.getString(
                    R.string.category_with_count,
                    item.category_name,
                    item.count.toString()
                )

        holder.itemView.isSelected = pos == selectedPosition

        // Focus only highlights the row (D-pad); OK/click opens the category.
        holder.itemView.setOnClickListener {
            val previous = selectedPosition
            selectedPosition = pos

            // Rebinding both the old and the new row updates their isSelected state. The click
            // uses the position captured at bind time.
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)

            onClick(item)
        }
    }
}
