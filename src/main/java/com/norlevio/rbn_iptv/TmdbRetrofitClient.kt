/*
 * Builds one Retrofit service on first access to instance and reuses it afterward; it sends
 * requests to the TMDB API and parses JSON with Gson.
 */
package com.norlevio.rbn_iptv

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TmdbRetrofitClient {

    private const val BASE_URL = "https://api.themoviedb.org/"

    val instance: TmdbApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbApiService::class.java)
    }
}
