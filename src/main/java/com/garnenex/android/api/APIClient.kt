package com.garnenex.android.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Handles accessing the API.
 */
object APIClient {

    const val BASE_URL = "https://tadabor.example/"

    const val MP3QURAN_BASE_URL = "https://mp3quran.net/api/"

    private var retrofit: Retrofit? = null

    /**
     * Builds an instance of the API Client.
     */
    private val instance: Retrofit
        get() {
            // Passes every request to the API through unchanged.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val original = chain.request()

                val request = original.newBuilder()
                    .build()

                chain.proceed(request)
            }.connectTimeout(100, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).writeTimeout(100, TimeUnit.SECONDS).build()

            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            }
            return retrofit!!
        }

    /**
     * Builds the client interface to access APIs.
     *
     * @return an instance of [APIInterface].
     */
    fun getClient(): APIInterface {
        return instance.create(APIInterface::class.java)
    }
}
