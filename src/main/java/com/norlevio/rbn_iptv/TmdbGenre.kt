/*
 * Genre id and name, as listed inside TmdbMovieDetails.
 */
package com.norlevio.rbn_iptv

data class TmdbGenre(
    val id: Int,
    val name: String
)
