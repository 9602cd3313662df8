/*
 * Shows a list of text options and reports the tapped row's position to click. On TV, each row
 * also enlarges slightly when it gains focus.
 */
package com.norlevio.rbn_iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MediaOptionsAdapter(

    private val options: List<String>,
    private val click:(Int)->Unit

):RecyclerView.Adapter<MediaOptionsAdapter.Holder>(){

    /**
     * The holder is inner so its listeners can reach the adapter's click callback.
     */
    inner class Holder(view:View):RecyclerView.ViewHolder(view){

        private val txt:TextView =
            view.findViewById(R.id.txtOption)

        init{

            view.setOnClickListener{

                // The position is read when the tap happens, so it matches the row's current place
                // in the adapter.
                click(bindingAdapterPosition)

            }

            // The focused option grows by 5 percent over 120 ms and shrinks back when it loses
            // focus.
            view.setOnFocusChangeListener{v,focus->

                v.animate()
                    .scaleX(if(focus)1.05f else 1f)
                    .scaleY(if(focus)1.05f else 1f)
                    .setDuration(120)
                    .start()

            }

        }

        fun bind(text:String){

            txt.text=text

        }

    }


    override fun onCreateViewHolder(
        parent:ViewGroup,
        viewType:Int
    ):Holder{

        return Holder(

            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_movie_option,
                    parent,false
                )

        )

    }


    override fun onBindViewHolder(
        holder:Holder,
        position:Int
    ){

        holder.bind(options[position])

    }


    override fun getItemCount()=options.size

}
