package com.norlevio.rbn_iptv

object TmdbHelper {

    /**
     * Example: "EN: Heat (1995) [1080p]" becomes "Heat". Only one leading prefix is removed.
     */
    fun cleanMovieTitle(title: String): String {
        var clean = title

        // Remove letter prefixes like EN:, FR:, HD:
        clean = clean.replace(Regex("^[A-Za-z]{2,6}:\\s*"), "")

        // Remove year like (1999)
        clean = clean.replace(Regex("\\(\\d{4}\\)"), "")

        // Remove brackets content like [EN] or [1080p]
        clean = clean.replace(Regex("\\[[^]]*]"), "")

        return clean.trim()
    }
}
