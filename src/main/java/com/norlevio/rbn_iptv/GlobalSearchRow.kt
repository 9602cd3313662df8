/*
 * A list row that is either a section header or one search item.
 */
package com.norlevio.rbn_iptv

data class GlobalSearchRow(
    val isHeader: Boolean,
    val header: String = "",
    val item: GlobalSearchItem? = null
)
