/*
 * Holds a cover image string, which may be null.
 */
package com.norlevio.rbn_iptv

data class Info(val cover: String?)
