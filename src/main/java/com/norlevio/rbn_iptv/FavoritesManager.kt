/*
 * Stores favourite ids as strings in one string set in a private preferences file, so they persist
 * between launches. add and remove copy the set, change the copy and write it back; isFav and
 * getFavorites read without copying; toggleFavorite chooses add or remove from isFav.
 */
package com.norlevio.rbn_iptv

import android.content.Context

import java.util.LinkedHashSet

object FavoritesManager {

    private const val PREF = "rbn_favorites"

    // ADD FAVORITE
    fun add(context: Context, id: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // Copy: the set returned by SharedPreferences must not be modified in place
        val set = LinkedHashSet(prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf())

        // Adding an id already present leaves the set unchanged.
        set.add(id.toString())

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later isFav call sees the change.
        prefs.edit()
            .putStringSet("list", set)
            .apply()
    }

    // REMOVE FAVORITE
    fun remove(context: Context, id: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val set = LinkedHashSet(prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf())

        set.remove(id.toString())

        prefs.edit()
            .putStringSet("list", set)
            .apply()
    }

    // CHECK IF FAVORITE
    fun isFav(context: Context, id: Int): Boolean {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val set = prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf()

        return set.contains(id.toString())
    }

    // GET ALL FAVORITES
    fun getFavorites(context: Context): Set<String> {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // Returns the preferences' own set, which callers must not modify.
        return prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf()
    }

    // TOGGLE FAVORITE
    fun toggleFavorite(context: Context, id: Int): Boolean {

        // Returns the new state: for example, if 42 is not stored, it is added and true is
        // returned.
        return if (isFav(context, id)) {
            remove(context, id)
            false
        } else {
            add(context, id)
            true
        }
    }
}
