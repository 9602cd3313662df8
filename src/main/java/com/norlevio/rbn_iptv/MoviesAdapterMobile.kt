package com.norlevio.rbn_iptv

/**
 * Also the TV grid adapter: MoviesActivity passes layout = R.layout.item_movie.
 */
class MoviesAdapterMobile(
    movies: List<Channel>,
    onClick: (Channel) -> Unit,
    onLongClick: (Channel) -> Unit,
    layout: Int = R.layout.item_movie_mobile
) : PosterAdapter<Channel>(movies, { it.name }, { it.stream_icon }, onClick, onLongClick, layout)
