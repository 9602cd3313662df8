/*
 * Holds a status string with an optional title and message.
 */
package com.norlevio.rbn_iptv

data class MessageResponse(
    val status: String,
    val title: String?,
    val message: String?
)
