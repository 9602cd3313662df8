/*
 * Records recently opened series ids in a private preferences file, newest first and capped at 30.
 * The order is read and written through historyOrder and saveHistoryOrder.
 */
package com.norlevio.rbn_iptv

import android.content.Context

object SeriesHistoryManager {

    private const val PREF = "series_history"

    fun add(context: Context, seriesId: Int) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = prefs.historyOrder()

        list.remove(seriesId.toString())      // remove duplicate
        list.add(0, seriesId.toString())      // latest first

        // limit history size
        while (list.size > 30) list.removeAt(list.size - 1)

        prefs.saveHistoryOrder(list)
    }

    // Newest first.
    fun getHistory(context: Context): Set<String> {
        // toSet keeps the list's order, so iteration still goes newest first.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).historyOrder().toSet()
    }
}
