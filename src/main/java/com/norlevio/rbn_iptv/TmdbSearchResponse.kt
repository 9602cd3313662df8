/*
 * Wrapper for a search reply whose results list holds TmdbMovie entries.
 */
package com.norlevio.rbn_iptv

data class TmdbSearchResponse(
    val results: List<TmdbMovie>
)
