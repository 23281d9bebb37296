package com.velvilix.printerapplication.retrofit

import retrofit2.http.GET

interface ApiService {
    /**
     * Resolved against the base URL; the tests expect the request path /config.
     */
    @GET("config")
    suspend fun getConfig(): ConfigResponse
}

/** The remote config: whether the app may work. */
data class ConfigResponse(val working: Boolean)
