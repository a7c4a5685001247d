/*
 * Keeps a first-in-first-out list of release job ack and callback requests as one JSON array in
 * SharedPreferences, and sends them in order. Each enqueue reads the whole list, appends, and
 * writes it back under the object's lock. flush repeatedly takes the head, sends it through
 * DeviceRepository, and removes it on success. It stops at the first failure so that entry is
 * retried on the next flush. Entries with an unknown type or an unreadable callback body are
 * dropped.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import me.selvenia.nsignage.model.data.ReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ReleaseJobCallbackRequest
import me.selvenia.nsignage.model.repository.DeviceRepository

/** 릴리즈 작업 ack/callback 요청을 로컬에 쌓았다가 순서대로 전송 */
class ReleaseJobPendingQueue(context: Context) {

    /**
     * The preferences file is app-private, so the queue survives restarts.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("release_job_pending", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * type "a" is an ack carrying only the job ID. Type "c" is a callback whose full request is
     * kept as JSON. Removal by remove(op) uses data-class equality, so it drops the first entry
     * equal to the head.
     */
    private data class Op(
        val type: String,
        val job_id: String,
        val callback_json: String? = null
    )

    /**
     * A missing key or a JSON parse failure both read as an empty queue. Stored data that cannot
     * be parsed is therefore replaced by the next write.
     */
    private fun readOps(): MutableList<Op> {
        val json = prefs.getString(KEY, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<Op>>() {}.type
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun writeOps(ops: List<Op>) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next readOps already sees this list.
        prefs.edit().putString(KEY, gson.toJson(ops)).apply()
    }

    /**
     * Locks this instance, the same monitor flush takes when removing a sent entry, so the two
     * read-modify-write steps never interleave.
     */
    @Synchronized
    fun enqueueAck(jobId: String) {
        val list = readOps()
        list.add(Op("a", jobId, null))
        writeOps(list)
        Log.d(TAG, "queue enqueue ack job_id=$jobId size=${list.size}")
    }

    @Synchronized
    fun enqueueCallback(body: ReleaseJobCallbackRequest) {
        val list = readOps()
        // The body is stored as JSON so flush can rebuild the same request later.
        list.add(Op("c", body.job_id, gson.toJson(body)))
        writeOps(list)
        Log.d(TAG, "queue enqueue callback job_id=${body.job_id} success=${body.success} size=${list.size}")
    }

    /**
     * flush itself is not synchronized. It rereads the stored list on every pass. Example: with
     * [ack j1, callback j2], if the ack fails it returns at once and both entries stay queued.
     */
    suspend fun flush(deviceRepository: DeviceRepository) {
        while (true) {
            val list = readOps()
            if (list.isEmpty()) return
            val op = list.first()
            when (op.type) {
                "a" -> {
                    Log.d(TAG, "queue flush ack job_id=${op.job_id}")
                    // The head is removed only after success, from the list as it is then, so ops
                    // enqueued during the send stay. The return in onFailure exits flush itself,
                    // because fold is inline.
                    deviceRepository.releaseJobAck(ReleaseJobAckRequest(job_id = op.job_id)).fold(
                        onSuccess = { synchronized(this) { writeOps(readOps().apply { remove(op) }) } },
                        onFailure = { return }
                    )
                }
                "c" -> {
                    val json = op.callback_json
                    // A callback without a body cannot be sent, so it is dropped and the loop
                    // moves to the next entry.
                    if (json == null) {
                        list.removeAt(0)
                        writeOps(list)
                        continue
                    }
                    // A body that fails to parse becomes null and is dropped the same way.
                    val body = try {
                        gson.fromJson(json, ReleaseJobCallbackRequest::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    if (body == null) {
                        list.removeAt(0)
                        writeOps(list)
                        continue
                    }
                    Log.d(TAG, "queue flush callback job_id=${body.job_id} success=${body.success}")
                    // On failure, this returns from flush just as the ack case does.
                    deviceRepository.releaseJobCallback(body).fold(
                        onSuccess = { synchronized(this) { writeOps(readOps().apply { remove(op) }) } },
                        onFailure = { return }
                    )
                }
                else -> {
                    // An unknown type is removed so it cannot block the entries behind it.
                    list.removeAt(0)
                    writeOps(list)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ReleaseJob"
        /**
         * The whole queue is stored under this single key.
         */
        private const val KEY = "ops_json"
    }
}
