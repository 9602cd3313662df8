/*
 * One search result; the activity casts data to Channel or Series by type.
 */
package com.norlevio.rbn_iptv

data class GlobalSearchItem(
    val id: String,
    val title: String,
    val image: String?,
    val type: SearchType,
    val data: Any
)
