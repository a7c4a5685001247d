/*
 * Provides Room access to device_raw_logs: inserts replace on key conflict, and every read is
 * ordered oldest event_timestamp first. Reads come as a live Flow, a full list, a limit/offset
 * page or the first N rows. Rows are deleted by age, by id list or all together.
 */
package me.selvenia.nsignage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.selvenia.nsignage.model.data.room.DeviceRawLog

@Dao
interface DeviceLogDao {
    
    /**
     * REPLACE overwrites a row with the same device_raw_log_id; the returned Long is the row id
     * written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: DeviceRawLog): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogs(logs: List<DeviceRawLog>)
    
    @Query("SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC")
    fun getAllLogs(): Flow<List<DeviceRawLog>>
    
    @Query("SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC")
    suspend fun getAllLogsForUpload(): List<DeviceRawLog>
    
    /**
     * Pages follow the same ordering; with 120 rows, limit 50 offset 100 returns the 101st to
     * 120th oldest, which is 20 rows.
     */
    @Query("SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getLogsBatch(limit: Int, offset: Int): List<DeviceRawLog>
    
    /**
     * Only rows strictly older than the cutoff go; the return is the number deleted.
     */
    @Query("DELETE FROM device_raw_logs WHERE event_timestamp < :cutoffTime")
    suspend fun deleteExpiredLogs(cutoffTime: Long): Int
    
    @Query("DELETE FROM device_raw_logs")
    suspend fun clearAllLogs()
    
    @Query("DELETE FROM device_raw_logs WHERE device_raw_log_id IN (:ids)")
    suspend fun deleteLogsByIds(ids: List<Int>)
    
    @Query("SELECT COUNT(*) FROM device_raw_logs")
    suspend fun getLogCount(): Int
    
    @Query("SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC LIMIT :count")
    suspend fun getOldestLogs(count: Int): List<DeviceRawLog>
}
