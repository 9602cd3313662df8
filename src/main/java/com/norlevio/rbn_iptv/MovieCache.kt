/*
 * Keeps one process-wide in-memory list of movie channels: save replaces its contents and stamps
 * the time, and clear empties it.
 */
package com.norlevio.rbn_iptv

object MovieCache {

    var movies = mutableListOf<Channel>()
    var loaded = false
    var lastUpdate = 0L

    private const val CACHE_TIME = 15 * 60 * 1000L // 15 minutes

    fun save(list: List<Channel>) {
        movies.clear()
        movies.addAll(list)
        loaded = true
        lastUpdate = System.currentTimeMillis()
    }

    fun expired(): Boolean {
        // lastUpdate starts at 0 and clear resets it to 0, so expired is true until the next save.
        return System.currentTimeMillis() - lastUpdate > CACHE_TIME
    }

    fun clear() {
        movies.clear()
        loaded = false
        lastUpdate = 0
    }
}
