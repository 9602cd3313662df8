/*
 * Declares the activation panel's endpoints and exposes one lazily built Retrofit implementation
 * of them that parses bodies with Gson.
 */
package com.norlevio.rbn_iptv

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The activation panel. An unregistered code gets HTTP 404 with a MessageResponse body.
 */
interface ActivationApiService {

    @GET("activation/check.php")
    fun checkActivation(@Query("code") code: String): Call<UserResponse>

    /**
     * Form-encoded POSTs send code and screen as body fields rather than query parameters, and the
     * reply is read as MessageResponse.
     */
    @FormUrlEncoded
    @POST("activation/heartbeat.php")
    fun heartbeat(@Field("code") code: String, @Field("screen") screen: String): Call<MessageResponse>

    @FormUrlEncoded
    @POST("activation/update_channel.php")
    fun updateChannel(@Field("code") code: String, @Field("channel") channelName: String): Call<MessageResponse>

    @GET("activation/update.php")
    fun checkUpdate(): Call<UpdateResponse>
}

object ActivationApiClient {

    private const val BASE_URL = "http://iptv-server.example:8880/"

    /**
     * Built on the first getInstance call and reused afterwards, so every caller shares the same
     * base URL and converter.
     */
    private val service: ActivationApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ActivationApiService::class.java)
    }

    fun getInstance(): ActivationApiService = service
}
