package com.norlevio.rbn_iptv

import android.content.Context

object SeriesHistoryManager {

    private const val PREF = "series_history"

    fun add(context: Context, seriesId: Int) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // A string set keeps no order, so "order" holds the ids newest first.
        val list = prefs.getString("order", null)?.split(",")?.toMutableList()
            ?: prefs.getStringSet("list", mutableSetOf())?.toMutableList() ?: mutableListOf()

        list.remove(seriesId.toString())      // remove duplicate
        list.add(0, seriesId.toString())      // latest first

        // limit history size
        while (list.size > 30) list.removeAt(list.size - 1)

        prefs.edit().putStringSet("list", list.toSet()).putString("order", list.joinToString(",")).apply()
    }

    // Newest first.
    fun getHistory(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getString("order", null)?.split(",")?.toSet()
            ?: prefs.getStringSet("list", mutableSetOf()) ?: mutableSetOf()
    }
}
