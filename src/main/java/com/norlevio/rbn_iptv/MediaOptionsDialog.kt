/*
 * Builds a dialog of actions for one movie or series and reports the chosen MediaAction through
 * onAction. It builds the option labels from the media type, the current favorite state in
 * MediaFavoritesManager and whether MediaHistoryManager holds the id. It shows the labels with
 * MediaOptionsAdapter and maps the tapped label back to an action by its text. The dialog is
 * dismissed after any choice, and the first row is given focus for D-pad use.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object MediaOptionsDialog {

    fun show(

        context: Context,
        mediaType: MediaType,
        title: String,
        mediaId: Int,
        poster: String? = null,
        onAction:(MediaAction)->Unit

    ) {

        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.dialog_movie_options)

        val txtTitle =
            dialog.findViewById<TextView>(R.id.txtTitle)

        val recycler =
            dialog.findViewById<RecyclerView>(R.id.recyclerOptions)

        txtTitle.text = title

        recycler.layoutManager = LinearLayoutManager(context)

        // Labels are added in a fixed order: the play or open option first, then favorite, an
        // optional history entry, Details and Cancel last.
        val options = ArrayList<String>()

        if(mediaType==MediaType.MOVIE){

            options.add("▶ Play")

        }else{

            options.add("📺 Open Series")

        }

        // The favorite label shows the state at the moment the dialog opens. Both labels send the
        // same FAVORITE action.
        val isFavorite =
            MediaFavoritesManager.isFavorite(context,mediaType,mediaId)

        if(isFavorite){

            options.add("💔 Remove Favorite")

        }else{

            options.add("❤️ Add to Favorites")

        }

        val history =
            MediaHistoryManager.getHistory(context,mediaType)

        // The continue-watching option appears only when the id is already in that type's history.
        if(history.contains(mediaId.toString())){

            options.add("🕒 Remove Continue Watching")

        }

        options.add("ℹ Details")
        options.add("❌ Cancel")


        // Options are matched by their exact label text, so any change to a label above must also
        // be made here. Any unmatched label, including Cancel, sends CANCEL.
        recycler.adapter =

        MediaOptionsAdapter(options){ position->

            when(options[position]){

                "▶ Play"->{

                    onAction(MediaAction.PLAY)
                    dialog.dismiss()

                }

                "📺 Open Series"->{

                    onAction(MediaAction.OPEN)
                    dialog.dismiss()

                }

                "❤️ Add to Favorites","💔 Remove Favorite"->{

                    onAction(MediaAction.FAVORITE)
                    dialog.dismiss()

                }

                "🕒 Remove Continue Watching"->{

                    onAction(MediaAction.REMOVE_HISTORY)
                    dialog.dismiss()

                }

                "ℹ Details"->{

                    onAction(MediaAction.DETAILS)
                    dialog.dismiss()

                }

                else->{

                    onAction(MediaAction.CANCEL)
                    dialog.dismiss()

                }
            }

        }

        // Posting waits until the list has been laid out, so that row 0 exists and can take focus.
        recycler.post{

            recycler.layoutManager
                ?.findViewByPosition(0)
                ?.requestFocus()

        }

        // The window is sized after show. Its width is 650 dp converted to pixels, so a density of
        // 2.0 gives 1300 px.
        dialog.show()

        dialog.window?.apply{

            setBackgroundDrawableResource(android.R.color.transparent)

            setLayout(
                (650*context.resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setGravity(Gravity.CENTER)
        }
    }
}
