/*
 * Keeps up to 30 watched movie stream ids, newest first, in the private "movie_history"
 * preferences, through the historyOrder and saveHistoryOrder helpers.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object MovieHistoryManager {

    private const val PREF = "movie_history"

    fun add(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = prefs.historyOrder()

        // Removing before inserting at 0 moves a rewatched id to the front instead of duplicating
        // it.
        list.remove(streamId.toString())
        list.add(0, streamId.toString())

        // max 30 items
        while (list.size > 30) list.removeAt(list.size - 1)

        prefs.saveHistoryOrder(list)
    }

    // Newest first.
    fun getHistory(context: Context): Set<String> {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).historyOrder().toSet()
    }

    /**
     * If the id is absent, the same list is written back.
     */
    fun remove(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = prefs.historyOrder()
        list.remove(streamId.toString())

        prefs.saveHistoryOrder(list)
    }
}
