package com.velvilix.printerapplication.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The config server's base URL: the system property `config.base.url`, else this machine. */
    private val baseUrl: String
        get() = System.getProperty("config.base.url", "http://localhost:8080/")

    /**
     * A getter, so every read builds a new client and a changed config.base.url applies on the
     * next call.
     */
    val client: ApiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
