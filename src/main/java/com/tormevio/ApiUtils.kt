package com.tormevio

object ApiUtils {

    const val BASE_URL = "https://backend.example/";

    /**
     * Builds the service from the client for the system property "tormevio.backend", else for
     * BASE_URL; the !! throws if getClient returns null.
     */
    fun getApiService(): APIService {
        return RetrofitClient.getClient(System.getProperty("tormevio.backend", BASE_URL))!!.create(APIService::class.java)
    }
}
