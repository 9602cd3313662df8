/*
 * Identifies one episode by id and title, with its file container extension.
 */
package com.norlevio.rbn_iptv

data class Episode(
    val id: Int,
    val title: String,
    val container_extension: String
)
