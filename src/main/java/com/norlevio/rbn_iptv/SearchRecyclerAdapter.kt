/*
 * Lists channels as numbered rows with a name and a logo loaded through Glide, using the app icon
 * as placeholder; update swaps in a new list and rebinds every row.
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

class SearchRecyclerAdapter(
    private val context: Context,
    private var list: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<SearchRecyclerAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtNumber: TextView = itemView.findViewById(R.id.txtNumber)
        val txtName: TextView = itemView.findViewById(R.id.txtChannelName)
        val imgLogo: ImageView = itemView.findViewById(R.id.imgLogo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_search_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val channel = list[position]

        // The number is the 1-based position padded to three digits: position 0 shows 001,
        // position 41 shows 042, and positions past 998 grow to four digits.
        holder.txtNumber.text = String.format("%03d", position + 1)
        holder.txtName.text = channel.name

        Glide.with(context)
            .load(channel.stream_icon)
            .placeholder(R.mipmap.ic_launcher)
            .into(holder.imgLogo)

        holder.itemView.setOnClickListener { onClick(channel) }
    }

    override fun getItemCount() = list.size

    // Takes the new list's reference: the caller's list (e.g. ChannelRepository.channels) is never cleared.
    fun update(list: List<Channel>) {
        this.list = list
        // No diff is computed, so all rows rebind and their numbers follow the new order.
        notifyDataSetChanged()
    }
}
