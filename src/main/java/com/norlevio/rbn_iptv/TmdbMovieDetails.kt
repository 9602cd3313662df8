/*
 * Extra movie fields: runtime, which may be null, and genres.
 */
package com.norlevio.rbn_iptv

data class TmdbMovieDetails(
    val runtime: Int?,
    val genres: List<TmdbGenre>
)
