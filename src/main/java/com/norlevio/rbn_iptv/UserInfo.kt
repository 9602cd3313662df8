/*
 * Account details whose fields may each be null when absent.
 */
package com.norlevio.rbn_iptv

data class UserInfo(
    val username: String?,
    val password: String?,
    val status: String?,
    val exp_date: String?
)
