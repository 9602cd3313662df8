/*
 * Groups a list of channels under a title and a type string.
 */
package com.norlevio.rbn_iptv

data class CategoryRow(
    val title: String,
    val list: List<Channel>,
    val type: String
)
