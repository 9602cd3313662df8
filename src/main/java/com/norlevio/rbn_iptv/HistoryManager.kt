package com.norlevio.rbn_iptv

import android.content.Context
import android.content.SharedPreferences

// A string set keeps no order, so each history also saves its ids newest first under "order".
internal fun SharedPreferences.historyOrder(): MutableList<String> =
    getString("order", null)?.takeIf { it.isNotEmpty() }?.split(",")?.toMutableList()
        ?: getStringSet("list", mutableSetOf())?.toMutableList() ?: mutableListOf()

internal fun SharedPreferences.saveHistoryOrder(list: List<String>) =
    edit().putStringSet("list", list.toSet()).putString("order", list.joinToString(",")).apply()

object HistoryManager {

    private const val PREF = "rbn_history"

    fun add(context: Context, streamId: Int) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val list = prefs.historyOrder()

        list.remove(streamId.toString()) // avoid duplicates
        list.add(0, streamId.toString()) // add to top

        while (list.size > 20) list.removeAt(list.size - 1)

        prefs.saveHistoryOrder(list)
    }

    // Newest first.
    fun getHistory(context: Context): Set<String> {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).historyOrder().toSet()
    }
}
