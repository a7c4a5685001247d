/*
 * Declares the Retrofit call that posts a ProgramListRequest as the JSON body to
 * AppConfig.PROGRAM_LIST_ENDPOINT and suspends until the ProgramListResponse is parsed.
 */
package me.selvenia.nsignage.service

import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.ProgramListRequest
import me.selvenia.nsignage.model.data.ProgramListResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface PlayableService {
    @POST(AppConfig.PROGRAM_LIST_ENDPOINT)
    suspend fun getProgramList(@Body request: ProgramListRequest): ProgramListResponse
}
