/*
 * Describes the player API as Retrofit calls. All of them hit player_api.php with the username and
 * password as query parameters and differ only in the action value and extra parameters. Each list
 * call has its action as a default argument, so callers usually pass just the credentials.
 * getUserInfo sends no action at all.
 */
package com.norlevio.rbn_iptv

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    @GET("player_api.php")
    fun getUserInfo(
        @Query("username") user: String,
        @Query("password") pass: String
    ): Call<UserResponse>

    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams"
    ): Call<List<Channel>>

    @GET("player_api.php")
    fun getLiveCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getEPG(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") stream_id: String,
        @Query("action") action: String = "get_short_epg"
    ): Call<EPGResponse>

    /**
     * Movie entries are parsed into Channel, the same model as live streams.
     */
    @GET("player_api.php")
    fun getMovies(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams"
    ): Call<List<Channel>>

    @GET("player_api.php")
    fun getMovieCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getSeriesList(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series"
    ): Call<List<Series>>

    @GET("player_api.php")
    fun getSeriesCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Call<List<Category>>

    /**
     * Unlike the other calls, action has no default here, so the caller must supply it along with
     * the series id.
     */
    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: String
    ): Call<SeriesInfo>
}
