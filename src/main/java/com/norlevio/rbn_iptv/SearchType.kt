/*
 * The kinds a search can be limited to, or all of them.
 */
package com.norlevio.rbn_iptv

enum class SearchType { ALL, LIVE, MOVIE, SERIES }
