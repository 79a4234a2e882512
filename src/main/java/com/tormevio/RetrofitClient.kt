/*
 * Builds one shared Retrofit instance on the first call. It uses an OkHttp client with basic
 * logging, 100-second connect and read timeouts, and Gson conversion. Later calls return that same
 * instance, whatever baseUrl they pass.
 */
package com.tormevio

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * This is public and mutable, so setting it to null makes the next getClient build a fresh
     * client with the new baseUrl.
     */
    var retrofit: Retrofit? = null
    fun getClient(baseUrl: String): Retrofit? {
        if (retrofit == null) {
            val interceptor = HttpLoggingInterceptor()
            // BASIC level logs only each request line and response status, no headers or bodies.
            interceptor.level = HttpLoggingInterceptor.Level.BASIC
            val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .build()
            retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        }
        return retrofit
    }
}
