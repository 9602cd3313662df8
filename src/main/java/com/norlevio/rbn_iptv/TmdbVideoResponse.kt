/*
 * Wraps the list of video entries returned in a single response.
 */
package com.norlevio.rbn_iptv

data class TmdbVideoResponse(
    val results: List<TmdbVideo>
)
