package com.norlevio.rbn_iptv

/**
 * Const values are inlined into callers when compiled, so a change needs recompiling them.
 */
object Constants {

    /** TMDB API key */
    const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"

}
