/*
 * Process-wide series list with a loaded flag and a save time. save replaces the list in place and
 * stamps the time, and expired() becomes true once fifteen minutes have passed.
 */
package com.norlevio.rbn_iptv

object SeriesCache {

    var series = mutableListOf<Series>()
    var loaded = false
    var lastUpdate = 0L

    private const val CACHE_TIME = 15 * 60 * 1000L // 15 minutes

    fun save(list: List<Series>) {
        series.clear()
        series.addAll(list)
        loaded = true
        lastUpdate = System.currentTimeMillis()
    }

    fun expired(): Boolean {
        return System.currentTimeMillis() - lastUpdate > CACHE_TIME
    }

    fun clear() {
        series.clear()
        loaded = false
        lastUpdate = 0
    }
}
