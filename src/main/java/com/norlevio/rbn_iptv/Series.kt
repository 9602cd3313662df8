/*
 * Holds one series entry's name, id, optional cover, category and modification time.
 */
package com.norlevio.rbn_iptv

data class Series(
    val name: String,
    val series_id: Int,
    val cover: String?,
    val category_id: String,
    val last_modified: String? = null
)
