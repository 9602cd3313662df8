/*
 * Holds one programme-guide entry: a title and start and end values as strings.
 */
package com.norlevio.rbn_iptv

data class EPGItem(
    val title: String,
    val start: String,
    val end: String
)
