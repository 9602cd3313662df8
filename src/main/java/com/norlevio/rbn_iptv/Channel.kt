/*
 * Describes one stream entry with its playback URL; being Serializable lets it pass through Java
 * object serialization.
 */
package com.norlevio.rbn_iptv

import java.io.Serializable

data class Channel(
    val name: String,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String,
    val container_extension: String?,
    val url: String,
    val added: String? = null
) : Serializable
