/*
 * Keeps one process-wide mutable list of channels that any caller can read or change.
 */
package com.norlevio.rbn_iptv

import java.util.ArrayList

object ChannelRepository {
    val channels = ArrayList<Channel>()
}
