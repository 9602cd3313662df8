/*
 * Keeps favorite series ids as a string set under the key "list" in a private preferences file.
 * toggleFavorite reads the set through getFavorites, flips one id and writes the whole set back.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object SeriesFavoritesManager {

    private const val PREF = "series_favorites"

    fun getFavorites(context: Context): Set<String> {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet("list", mutableSetOf()) ?: mutableSetOf()
    }

    fun toggleFavorite(context: Context, seriesId: Int): Boolean {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Works on a copy, because the set SharedPreferences returns must not be edited in place.
        val favorites = getFavorites(context).toMutableSet()

        val idStr = seriesId.toString()

        // Returns true when the id is now a favorite and false when it was removed.
        return if (favorites.contains(idStr)) {
            favorites.remove(idStr)
            prefs.edit().putStringSet("list", favorites).apply()
            false
        } else {
            favorites.add(idStr)
            prefs.edit().putStringSet("list", favorites).apply()
            true
        }
    }
}
