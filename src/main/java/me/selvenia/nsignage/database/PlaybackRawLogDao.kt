/*
 * Provides Room access to playback_raw_logs, ordered by created_at rather than play time. A row
 * can be inserted first and finished later by updateEndInfo, which sets the end time, the duration
 * and the status together. The completed queries select only finished rows for listing, counting
 * and paging. Rows are deleted by age, by one id, by an id list or all together.
 */
package me.selvenia.nsignage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.selvenia.nsignage.model.data.room.PlaybackRawLog

@Dao
interface PlaybackRawLogDao {
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: PlaybackRawLog): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogs(logs: List<PlaybackRawLog>)
    
    @Query("SELECT * FROM playback_raw_logs ORDER BY created_at ASC")
    fun getAllLogs(): Flow<List<PlaybackRawLog>>
    
    @Query("SELECT * FROM playback_raw_logs ORDER BY created_at ASC")
    suspend fun getAllLogsForUpload(): List<PlaybackRawLog>
    
    /**
     * A row counts as completed only when both conditions hold: the status is 'completed' and
     * ended_at is non-null. The batch and count queries below repeat this exact filter, so page
     * totals agree.
     */
    @Query("SELECT * FROM playback_raw_logs WHERE play_status = 'completed' AND ended_at IS NOT NULL ORDER BY created_at ASC")
    suspend fun getCompletedLogs(): List<PlaybackRawLog>

    @Query("SELECT * FROM playback_raw_logs WHERE play_status = 'completed' AND ended_at IS NOT NULL ORDER BY created_at ASC LIMIT :limit OFFSET :offset")
    suspend fun getCompletedLogsBatch(limit: Int, offset: Int): List<PlaybackRawLog>

    @Query("SELECT COUNT(*) FROM playback_raw_logs WHERE play_status = 'completed' AND ended_at IS NOT NULL")
    suspend fun getCompletedLogCount(): Int

    /**
     * The duration is computed in SQL from the stored play_at; for example, play_at 1000 and
     * endedAt 6000 give 5000. If play_at is NULL, the duration becomes NULL.
     */
    @Query("UPDATE playback_raw_logs SET ended_at = :endedAt, duration = :endedAt - play_at, play_status = :playStatus WHERE playback_raw_log_id = :id")
    suspend fun updateEndInfo(id: Int, endedAt: Long, playStatus: String)

    @Query("UPDATE playback_raw_logs SET play_count = 1 WHERE playback_raw_log_id = :id")
    suspend fun setPlayCountToOne(id: Int)
    
    @Query("DELETE FROM playback_raw_logs WHERE created_at < :cutoffTime")
    suspend fun deleteExpiredLogs(cutoffTime: Long): Int
    
    @Query("DELETE FROM playback_raw_logs")
    suspend fun clearAllLogs()
    
    @Query("DELETE FROM playback_raw_logs WHERE playback_raw_log_id IN (:ids)")
    suspend fun deleteLogsByIds(ids: List<Int>)
    
    @Query("DELETE FROM playback_raw_logs WHERE playback_raw_log_id = :id")
    suspend fun deleteById(id: Int)
    
    @Query("SELECT * FROM playback_raw_logs ORDER BY created_at ASC LIMIT :count")
    suspend fun getOldestLogs(count: Int): List<PlaybackRawLog>
}
