/*
 * One category from the server, with a mutable count filled in locally.
 */
package com.norlevio.rbn_iptv

data class Category(
    val category_id: String,
    val category_name: String,
    var count: Int = 0
)
