/*
 * Holds a series reply: episode lists keyed by season, plus optional info.
 */
package com.norlevio.rbn_iptv

data class SeriesInfo(

    // season -> episodes
    val episodes: Map<String, List<Episode>>,

    val info: Info?
)
