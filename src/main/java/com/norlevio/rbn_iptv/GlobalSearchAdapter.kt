/*
 * Shows a flat list of search rows in a RecyclerView. Each row is either a section header or a
 * result item, and its header flag picks the layout. submitList replaces every row and stores the
 * query, so item titles can highlight the first match. Result rows load their image with Glide,
 * label their type, report clicks to the OnSearchClickListener and enlarge when focused.
 */
package com.norlevio.rbn_iptv

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class GlobalSearchAdapter(
    private val listener: OnSearchClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter: submitList copies the given rows into this list rather than keeping
     * the caller's list.
     */
    private val rows = mutableListOf<GlobalSearchRow>()
    private var currentQuery: String = ""

    interface OnSearchClickListener {
        fun onItemClick(item: GlobalSearchItem)
    }

    fun submitList(
        list: List<GlobalSearchRow>,
        query: String
    ) {
        // The query is stored before the refresh so every rebound title highlights against the new
        // text.
        currentQuery = query
        rows.clear()
        rows.addAll(list)
        // Rebinds all rows, since no difference is computed between the old and new lists.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The isHeader flag alone decides the layout; a header row's item is not consulted.
        return if (rows[position].isHeader) TYPE_HEADER else TYPE_ITEM
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return if (viewType == TYPE_HEADER) {
            HeaderHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_search_header,
                        parent,
                        false
                    )
            )
        } else {
            ItemHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_search_result,
                        parent,
                        false
                    )
            )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val row = rows[position]

        if (holder is HeaderHolder) {
            holder.txtHeader.text = row.header
        } else if (holder is ItemHolder) {
            // An item row whose item is null is skipped without binding.
            val item = row.item ?: return
            holder.bind(item)
        }
    }
    inner class HeaderHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        val txtHeader: TextView =
            view.findViewById(R.id.txtHeader)
    }

    inner class ItemHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private val logo: ImageView =
            view.findViewById(R.id.imgLogo)
        private val title: TextView =
            view.findViewById(R.id.txtTitle)
        private val type: TextView =
            view.findViewById(R.id.txtType)

        fun bind(item: GlobalSearchItem) {

            // The placeholder icon shows until the image loads.
            Glide.with(itemView)
                .load(item.image)
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(logo)

            // Highlight the matched query in the title
            title.text = highlight(item.title)

            type.text = when (item.type) {
                SearchType.LIVE -> "Live TV"
                SearchType.MOVIE -> "Movie"
                SearchType.SERIES -> "Series"
                SearchType.ALL -> ""
            }

            // Listeners are set again on every bind because holders are recycled across different
            // items.
            itemView.setOnClickListener {
                listener.onItemClick(item)
            }

            // TV focus effect
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate()
                    .scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .setDuration(150)
                    .start()

                v.alpha = if (hasFocus) 1f else 0.9f
            }
        }
    }

    /**
     * The match is case-insensitive, and only the first occurrence is colored. For example, the
     * query "news" on "World News" finds index 6 and colors characters 6 to 10 yellow. A blank
     * query or no match returns the text unstyled.
     */
    private fun highlight(text: String): SpannableString {
        val spannable = SpannableString(text)

        if (currentQuery.isBlank()) return spannable

        val start = text.lowercase()
            .indexOf(currentQuery.lowercase())

        if (start == -1) return spannable

        spannable.setSpan(
            ForegroundColorSpan(Color.YELLOW),
            start,
            start + currentQuery.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannable
    }

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

}
