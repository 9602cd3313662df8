/*
 * Records which movie or series ids have been watched, as string sets in their own private
 * SharedPreferences file with one key for each MediaType. add and remove each copy the stored set,
 * change the copy and save it. getHistory and clear read or drop a single type's key.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object MediaHistoryManager {

    private const val PREF = "media_history"

    private fun key(type: MediaType): String {
        return when(type){
            MediaType.MOVIE -> "movies"
            MediaType.SERIES -> "series"
        }
    }

    fun add(context: Context, type: MediaType, id: Int){

        val prefs =
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val history =
            prefs.getStringSet(key(type), mutableSetOf())?.toMutableSet() ?: mutableSetOf()

        // Each id is stored at most once, so adding an id that is already present leaves the
        // history unchanged.
        history.remove(id.toString())
        history.add(id.toString())

        prefs.edit()
            .putStringSet(key(type), history)
            .apply()
    }

    fun remove(context: Context, type: MediaType, id: Int){

        val prefs =
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val history =
            prefs.getStringSet(key(type), mutableSetOf())?.toMutableSet() ?: mutableSetOf()

        history.remove(id.toString())

        prefs.edit()
            .putStringSet(key(type), history)
            .apply()
    }

    fun getHistory(context: Context, type: MediaType): Set<String> {

        // The stored set comes back uncopied and should only be read.
        return context
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(key(type), mutableSetOf()) ?: setOf()
    }

    fun clear(context: Context, type: MediaType){

        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(key(type))
            .apply()
    }
}
