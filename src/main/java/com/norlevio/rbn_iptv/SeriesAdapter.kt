/*
 * Poster adapter for series that shows the name and the cover; its layout can be replaced.
 */
package com.norlevio.rbn_iptv

open class SeriesAdapter(
    list: List<Series>,
    onClick: (Series) -> Unit,
    onLongClick: (Series) -> Unit,
    layout: Int = R.layout.item_series
) : PosterAdapter<Series>(list, { it.name }, { it.cover }, onClick, onLongClick, layout)
