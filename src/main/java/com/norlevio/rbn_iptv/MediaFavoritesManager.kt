/*
 * Keeps favorite movie and series ids as string sets in private SharedPreferences, with one key
 * for each MediaType. Every write reads the stored set, copies it into a mutable set, changes the
 * copy and saves it with apply. isFavorite and getFavorites read the same key, so they see the
 * writes made by toggleFavorite and remove.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object MediaFavoritesManager {

    private const val PREF = "media_favorites"

    private fun key(type: MediaType): String =
        when(type){
            MediaType.MOVIE -> "movies"
            MediaType.SERIES -> "series"
        }

    fun toggleFavorite(
        context: Context,
        type: MediaType,
        id: Int
    ): Boolean {

        val prefs =
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // The set returned by getStringSet is copied before it is changed, because
        // SharedPreferences requires that the returned set not be modified.
        val favorites =
            prefs.getStringSet(
                key(type),
                mutableSetOf()
            )?.toMutableSet() ?: mutableSetOf()

        val added: Boolean

        if(favorites.contains(id.toString())){

            favorites.remove(id.toString())
            added=false

        }else{

            favorites.add(id.toString())
            added=true
        }

        prefs.edit()
            .putStringSet(key(type),favorites)
            .apply()

        // The result is true when the id was just added and false when it was removed.
        return added
    }

    fun isFavorite(
        context: Context,
        type: MediaType,
        id: Int
    ):Boolean{

        return getFavorites(context,type)
            .contains(id.toString())
    }

    fun getFavorites(
        context: Context,
        type: MediaType
    ):Set<String>{

        // The stored set is returned without a copy, so callers only read it.
        return context

            .getSharedPreferences(PREF,Context.MODE_PRIVATE)

            .getStringSet(
                key(type),
                mutableSetOf()
            ) ?: emptySet()
    }

    fun remove(
        context: Context,
        type: MediaType,
        id: Int
    ){

        val prefs =
            context.getSharedPreferences(PREF,Context.MODE_PRIVATE)

        val favorites =
            prefs.getStringSet(key(type),mutableSetOf())
                ?.toMutableSet() ?: mutableSetOf()

        favorites.remove(id.toString())

        prefs.edit()
            .putStringSet(key(type),favorites)
            .apply()
    }

    /**
     * Only the key for the given type is removed, so favorites of the other type are kept.
     */
    fun clear(
        context: Context,
        type: MediaType
    ){

        context.getSharedPreferences(PREF,Context.MODE_PRIVATE)
            .edit()
            .remove(key(type))
            .apply()
    }
}
