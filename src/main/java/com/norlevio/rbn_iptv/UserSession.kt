/*
 * Account state held with non-null username, expiry date and status.
 */
package com.norlevio.rbn_iptv

data class UserSession(
    val username: String,
    val expiryDate: String,
    val status: String
)
