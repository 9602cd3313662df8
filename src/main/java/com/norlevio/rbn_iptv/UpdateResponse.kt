/*
 * Describes an available update: version, APK link, force flag and message.
 */
package com.norlevio.rbn_iptv

data class UpdateResponse(
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val force_update: Boolean,
    val message: String
)
