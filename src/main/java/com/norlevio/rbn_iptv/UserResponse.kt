/*
 * Wraps a single non-null account details object.
 */
package com.norlevio.rbn_iptv

data class UserResponse(
    val user_info: UserInfo
)
