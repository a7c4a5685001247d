/*
 * Holds a job ID, a release ID and a job type as plain strings.
 */
package me.selvenia.nsignage.model.data

data class PrefetchSocketData(
    val jobId: String,
    val releaseId: String,
    val jobType: String
)
