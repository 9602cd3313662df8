/*
 * Series poster adapter fixed to the phone tile layout.
 */
package com.norlevio.rbn_iptv

class SeriesAdapterMobile(
    list: List<Series>,
    onClick: (Series) -> Unit,
    onLongClick: (Series) -> Unit
) : SeriesAdapter(list, onClick, onLongClick, R.layout.item_series_mobile)
