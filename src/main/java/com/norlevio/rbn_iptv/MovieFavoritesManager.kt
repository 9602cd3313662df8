/*
 * Stores favorite movie stream ids as strings in a private preferences set under "list".
 * toggleFavorite flips one id and returns whether it is now a favorite.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object MovieFavoritesManager {

    private const val PREF = "movie_favorites"

    fun getFavorites(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf()
    }

    fun toggleFavorite(context: Context, streamId: Int): Boolean {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Edits a copy, because the set returned by getStringSet must not be changed in place.
        val favs = getFavorites(context).toMutableSet()

        val id = streamId.toString()

        val isFav = if (favs.contains(id)) {
            favs.remove(id)
            false
        } else {
            favs.add(id)
            true
        }
        prefs.edit().putStringSet("list", favs).apply()
        return isFav
    }
}
