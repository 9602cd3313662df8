package com.norlevio.rbn_iptv

import android.content.Context

object MovieHistoryManager {

    private const val PREF = "movie_history"

    fun add(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = prefs.getStringSet("list", mutableSetOf())
            ?.toMutableList() ?: mutableListOf()

        // Removing first keeps each id only once. The list is then capped at 30 entries before
        // saving.
        list.remove(streamId.toString())
        list.add(0, streamId.toString())

        // max 30 items
        while (list.size > 30) list.removeAt(list.size - 1)

        prefs.edit().putStringSet("list", list.toSet()).apply()
    }

    fun getHistory(context: Context): Set<String> {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet("list", mutableSetOf()) ?: mutableSetOf()
    }

    /**
     * If the id is absent, the same set is written back.
     */
    fun remove(context: Context, streamId: Int) {

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        // Copied before removing, for the same reason as in add.
        val list = prefs.getStringSet("list", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        list.remove(streamId.toString())

        prefs.edit().putStringSet("list", list).apply()
    }
}
