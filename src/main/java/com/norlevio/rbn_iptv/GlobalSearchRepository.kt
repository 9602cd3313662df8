/*
 * Keeps an in-memory search index of live channels, movies and series in three lists, each
 * replaced wholesale by its own add call. search matches a trimmed, lowercased query against
 * lowercased titles, scores each hit, and sorts the hits by score and then by title. buildRows
 * turns any result list into sections, each led by a header row, in live, movie, series order.
 * Being an object, this state is shared by every caller in the process.
 */
package com.norlevio.rbn_iptv

object GlobalSearchRepository {

    private val liveItems = mutableListOf<GlobalSearchItem>()
    private val movieItems = mutableListOf<GlobalSearchItem>()
    private val seriesItems = mutableListOf<GlobalSearchItem>()

    /**
     * Clearing first makes a repeated load replace the live list rather than append to it; the id
     * is the stream id as text.
     */
    fun addLiveTv(channels: List<Channel>) {
        liveItems.clear()
        channels.forEach {
            liveItems.add(
                GlobalSearchItem(
                    id = it.stream_id.toString(),
                    title = it.name,
                    image = it.stream_icon,
                    type = SearchType.LIVE,
                    data = it
                )
            )
        }
    }

    /**
     * Movies reuse the Channel type and its stream_id and stream_icon fields, tagged MOVIE.
     */
    fun addMovies(movies: List<Channel>) {
        movieItems.clear()
        movies.forEach {
            movieItems.add(
                GlobalSearchItem(
                    id = it.stream_id.toString(),
                    title = it.name,
                    image = it.stream_icon,
                    type = SearchType.MOVIE,
                    data = it
                )
            )
        }
    }

    /**
     * Series take their id from series_id and their image from cover instead.
     */
    fun addSeries(series: List<Series>) {
        seriesItems.clear()
        series.forEach {
            seriesItems.add(
                GlobalSearchItem(
                    id = it.series_id.toString(),
                    title = it.name,
                    image = it.cover,
                    type = SearchType.SERIES,
                    data = it
                )
            )
        }
    }

    /**
     * Builds a new list in live, movie, series order, which search relies on for ties.
     */
    fun getAll(): List<GlobalSearchItem> =
        liveItems + movieItems + seriesItems

    fun search(query: String): List<GlobalSearchItem> {
        // A blank or whitespace-only query returns nothing rather than everything.
        if (query.isBlank()) return emptyList()
        val keyword = query.trim().lowercase()
        // The sort is stable, so items with equal score and equal original-case title keep their
        // live, movie, series order.
        return getAll()
            .mapNotNull { item ->
                val title = item.title.lowercase()
                // With keyword "news": "News" scores 100, "News 24" 80, "BBC News" 60, and
                // "Sports" scores 0 and is dropped.
                val score = when {
                    title == keyword -> 100
                    title.startsWith(keyword) -> 80
                    title.contains(keyword) -> 60
                    else -> 0
                }
                if (score > 0) Pair(item, score) else null
            }
            .sortedWith(compareByDescending<Pair<GlobalSearchItem, Int>> { it.second }
                .thenBy { it.first.title })
            .map { it.first }
    }

    /**
     * A section appears only if it has items; each header row comes right before its items, which
     * keep their order from results.
     */
    fun buildRows(results: List<GlobalSearchItem>): List<GlobalSearchRow> {
        val rows = mutableListOf<GlobalSearchRow>()

        val live = results.filter { it.type == SearchType.LIVE }
        val movies = results.filter { it.type == SearchType.MOVIE }
        val series = results.filter { it.type == SearchType.SERIES }

        if (live.isNotEmpty()) {
            rows.add(GlobalSearchRow(true, header = "📺 Live TV"))
            live.forEach { rows.add(GlobalSearchRow(false, item = it)) }
        }
        if (movies.isNotEmpty()) {
            rows.add(GlobalSearchRow(true, header = "🎬 Movies"))
            movies.forEach { rows.add(GlobalSearchRow(false, item = it)) }
        }
        if (series.isNotEmpty()) {
            rows.add(GlobalSearchRow(true, header = "📺 Series"))
            series.forEach { rows.add(GlobalSearchRow(false, item = it)) }
        }
        return rows
    }

    /**
     * Empties all three lists, so search finds nothing until the lists are loaded again.
     */
    fun clear() {
        liveItems.clear()
        movieItems.clear()
        seriesItems.clear()
    }
}
