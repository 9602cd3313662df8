/*
 * Retrofit calls for a movie search by text and for movie details by id, each sending the key as a
 * query parameter.
 */
package com.norlevio.rbn_iptv

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TmdbApiService {

    @GET("3/search/movie")
    fun searchMovie(
        @Query("api_key") apiKey: String,
        @Query("query") query: String
    ): Call<TmdbSearchResponse>

    @GET("3/movie/{id}")
    fun getMovieDetails(
        @Path("id") movieId: Int,
        @Query("api_key") apiKey: String
    ): Call<TmdbMovieDetails>
}
