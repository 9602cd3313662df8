/*
 * Reports whether the device declares the leanback feature, which Android TV devices do.
 */
package com.norlevio.rbn_iptv

import android.content.Context

fun Context.isTV(): Boolean {
    return packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
}
