/*
 * Builds one lazily created Retrofit instance with a base URL, the shared OkHttp client and Gson
 * conversion. It also creates a lazy DeviceService from that instance. NtpSyncRetrofitClient and
 * PlayableRetrofitClient create their interfaces from the same instance.
 */
package me.selvenia.nsignage.service

import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.manager.network.OkHTTPManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the CMS REST API at AppConfig.API_BASE_URL, over the app's shared OkHttp client.
 */
object RetrofitClient {
    internal val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.API_BASE_URL)
            .client(OkHTTPManager.getInstance().httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val deviceService: DeviceService by lazy { retrofit.create(DeviceService::class.java) }

    /**
     * The deviceService property already has a JVM getter named getDeviceService, so this function
     * needs another JVM name to avoid a clash; from Java it is called as deviceServiceInstance().
     */
    @JvmName("deviceServiceInstance")
    fun getDeviceService(): DeviceService = deviceService
}
