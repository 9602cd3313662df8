/*
 * Holds one video entry: its key, site, type and official flag.
 */
package com.norlevio.rbn_iptv

data class TmdbVideo(
    val key: String,
    val site: String,
    val type: String,
    val official: Boolean
)
