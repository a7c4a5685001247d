package me.selvenia.nsignage.service

/**
 * Program list calls, on the same Retrofit as RetrofitClient.
 */
object PlayableRetrofitClient {
    private val service: PlayableService by lazy {
        RetrofitClient.retrofit.create(PlayableService::class.java)
    }

    fun getPlayableService(): PlayableService = service
}
