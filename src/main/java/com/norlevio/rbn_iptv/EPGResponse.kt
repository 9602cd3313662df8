/*
 * Wraps a list of programme-guide entries in the epg_listings field.
 */
package com.norlevio.rbn_iptv

data class EPGResponse(
    val epg_listings: List<EPGItem>
)
