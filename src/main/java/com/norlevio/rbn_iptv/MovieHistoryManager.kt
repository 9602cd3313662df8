package com.norlevio.rbn_iptv

import android.content.Context
import android.content.SharedPreferences

object MovieHistoryManager {

    private const val PREF = "movie_history"

    fun add(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = order(prefs)

        // Removing first keeps each id only once. The list is then capped at 30 entries before
        // saving.
        list.remove(streamId.toString())
        list.add(0, streamId.toString())

        // max 30 items
        while (list.size > 30) list.removeAt(list.size - 1)

        prefs.edit().putStringSet("list", list.toSet()).putString("order", list.joinToString(",")).apply()
    }

    // Newest first.
    fun getHistory(context: Context): Set<String> {
        return order(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)).toSet()
    }

    // A string set keeps no order, so "order" holds the ids newest first.
    private fun order(prefs: SharedPreferences): MutableList<String> =
        prefs.getString("order", null)?.takeIf { it.isNotEmpty() }?.split(",")?.toMutableList()
            ?: prefs.getStringSet("list", mutableSetOf())?.toMutableList() ?: mutableListOf()

    /**
     * If the id is absent, the same list is written back.
     */
    fun remove(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = order(prefs)
        list.remove(streamId.toString())

        prefs.edit().putStringSet("list", list.toSet()).putString("order", list.joinToString(",")).apply()
    }
}
