package com.norlevio.rbn_iptv

object LiveCache {

    // cached live channels
    var channels: MutableList<Channel> = mutableListOf()

    // live channels ko yaha store karo
    fun save(list: List<Channel>) {
        // The list is refilled in place, so holders of this instance see the new channels.
        channels.clear()
        channels.addAll(list)

        loaded = true
        lastUpdate = System.currentTimeMillis()
    }

    // cache bhara hua hai ya nahi
    var loaded = false

    // optional optimization (15 min cache)
    private const val CACHE_TIME = 900000L

    // last update time (for refresh)
    var lastUpdate: Long = 0

    // check expired
    fun expired(): Boolean {
        // The cache expires only after more than 900000 ms; after clear(), lastUpdate is 0, so it
        // always reads as expired.
        return System.currentTimeMillis() - lastUpdate > CACHE_TIME
    }

    // clear cache
    fun clear() {
        channels.clear()
        loaded = false
        lastUpdate = 0
    }
}
