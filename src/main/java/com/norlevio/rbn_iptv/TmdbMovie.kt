/*
 * Movie entry parsed by Gson. Unannotated properties must match the JSON field names, and
 * annotated ones map snake_case fields to camelCase.
 */
package com.norlevio.rbn_iptv

import com.google.gson.annotations.SerializedName

data class TmdbMovie(
    val id: Int,
    val title: String,
    val backdrop_path: String?,
    val poster_path: String?,
    val overview: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("vote_average") val voteAverage: Double,
    @SerializedName("vote_count") val voteCount: Int
)
