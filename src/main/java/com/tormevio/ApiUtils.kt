package com.tormevio

object ApiUtils {

    const val BASE_URL = "https://backend.example/";

    /**
     * Builds the service from the client for BASE_URL; the !! throws if getClient returns null.
     */
    fun getApiService(): APIService {
        return RetrofitClient.getClient(BASE_URL)!!.create(APIService::class.java)
    }
}
