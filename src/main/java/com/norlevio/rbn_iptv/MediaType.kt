/*
 * Tells movies apart from series. The favorites and history managers map each value to its own
 * storage key.
 */
package com.norlevio.rbn_iptv

enum class MediaType {
    MOVIE,
    SERIES
}
