/*
 * Lists the choices that MediaOptionsDialog reports back to its caller through onAction.
 */
package com.norlevio.rbn_iptv

enum class MediaAction{
    PLAY,
    OPEN,
    FAVORITE,
    REMOVE_HISTORY,
    DETAILS,
    CANCEL
}
