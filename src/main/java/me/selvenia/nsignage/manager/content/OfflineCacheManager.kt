/*
 * Stores the last program list and device data as Gson JSON in a private SharedPreferences file
 * and reads them back on request. One instance is created lazily from the application context, and
 * cleanup() drops it so the next getInstance builds a new one. Both save methods also write the
 * update time and the cache version. loadDeviceDataFromCache clears the whole store when the
 * stored version differs from CURRENT_CACHE_VERSION, while loadProgramsFromCache ignores the
 * version. The save, load and clear methods catch exceptions, log them, and return null or do
 * nothing instead.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.selvenia.nsignage.model.data.DeviceData
import me.selvenia.nsignage.model.data.Program

/**
 * Offline cache manager for storing server data locally
 */
class OfflineCacheManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "OfflineCacheManager"
        private const val PREFS_NAME = "offline_cache"
        private const val KEY_PROGRAMS = "cached_programs"
        private const val KEY_DEVICE_DATA = "cached_device_data"
        private const val KEY_LAST_UPDATE = "last_cache_update"
        private const val KEY_CACHE_VERSION = "cache_version"
        /**
         * Changing this makes the next loadDeviceDataFromCache call clear every cached key,
         * programs included.
         */
        private const val CURRENT_CACHE_VERSION = 2
        
        /**
         * Together with the synchronized recheck in getInstance, this lets threads that race see a
         * single created instance.
         */
        @Volatile
        private var instance: OfflineCacheManager? = null
        
        fun getInstance(context: Context): OfflineCacheManager {
            return instance ?: synchronized(this) {
                // Keeps only the application context, so the singleton does not hold on to an
                // Activity.
                instance ?: OfflineCacheManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * After this, getInstance creates a fresh manager; the stored preferences are not cleared.
         */
        fun cleanup() {
            instance?.cleanup()
            instance = null
        }
    }
    
    private val gson: Gson = Gson()
    
    /**
     * Save programs list to cache
     */
    fun saveProgramsToCache(programs: List<Program>) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val programsJson = gson.toJson(programs)
            
            // apply() updates memory at once and writes to disk in the background, so a load right
            // after sees the new value.
            prefs.edit().apply {
                putString(KEY_PROGRAMS, programsJson)
                // Programs and device data share KEY_LAST_UPDATE, so the timestamp reflects
                // whichever one was saved last.
                putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                putInt(KEY_CACHE_VERSION, CURRENT_CACHE_VERSION)
                apply()
            }
            
            Log.d(TAG, "Saved ${programs.size} programs to cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save programs to cache", e)
        }
    }
    
    /**
     * Load programs list from cache
     */
    fun loadProgramsFromCache(): List<Program>? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Programs skip the version check used for device data, so a list saved under another
            // version is still returned.
            val programsJson = prefs.getString(KEY_PROGRAMS, null)
            if (programsJson != null) {
                // The TypeToken keeps the List<Program> element type for Gson, which a plain List
                // class would lose.
                val listType = object : TypeToken<List<Program>>() {}.type
                val programs: List<Program> = gson.fromJson(programsJson, listType)
                
                Log.d(TAG, "Loaded ${programs.size} programs from cache")
                programs
            } else {
                null
            }
        } catch (e: Exception) {
            // Malformed JSON or a Gson mapping error ends up here and yields null, the same result
            // as an empty cache.
            Log.e(TAG, "Failed to load programs from cache", e)
            null
        }
    }
    
    /**
     * Save device data to cache
     */
    fun saveDeviceDataToCache(deviceData: DeviceData) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            val deviceDataJson = gson.toJson(deviceData)
            
            prefs.edit().apply {
                putString(KEY_DEVICE_DATA, deviceDataJson)
                putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                putInt(KEY_CACHE_VERSION, CURRENT_CACHE_VERSION)
                apply()
            }
            
            Log.d(TAG, "Saved device data to cache: ${deviceData.device_name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save device data to cache", e)
        }
    }
    
    /**
     * Load device data from cache
     */
    fun loadDeviceDataFromCache(): DeviceData? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Check cache version
            if (prefs.getInt(KEY_CACHE_VERSION, 0) != CURRENT_CACHE_VERSION) {
                // A missing version reads as 0, so data saved without a version also triggers the
                // clear, and clearCache removes programs too.
                Log.d(TAG, "Cache version mismatch, clearing cache")
                clearCache()
                return null
            }
            
            val deviceDataJson = prefs.getString(KEY_DEVICE_DATA, null)
            if (deviceDataJson != null) {
                val deviceData = gson.fromJson(deviceDataJson, DeviceData::class.java)
                
                Log.d(TAG, "Loaded device data from cache: ${deviceData.device_name}")
                deviceData
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load device data from cache", e)
            null
        }
    }
    
    /**
     * Get last cache update time
     */
    fun getLastCacheUpdateTime(): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns 0 when nothing has been saved, or after clearCache.
        return prefs.getLong(KEY_LAST_UPDATE, 0)
    }
    
    /**
     * Check if cache is fresh (not older than specified hours)
     */
    fun isCacheValid(maxAgeHours: Long = 24): Boolean {
        val lastUpdate = getLastCacheUpdateTime()
        val currentTime = System.currentTimeMillis()
        // Converts hours to milliseconds; the default of 24 gives 86,400,000 ms.
        val maxAge = maxAgeHours * 60 * 60 * 1000
        
        // With no saved time, lastUpdate is 0 and the result is false for any realistic
        // maxAgeHours. A timestamp in the future gives a negative age, which counts as valid.
        return (currentTime - lastUpdate) <= maxAge
    }

    /**
     * Clear cached device data but keep program cache
     */
    fun clearDeviceDataFromCache() {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Only the device entry is removed. The update time and version stay, so isCacheValid
            // gives the same answer as before.
            prefs.edit().remove(KEY_DEVICE_DATA).apply()
            Log.d(TAG, "Cleared cached device data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cached device data", e)
        }
    }
    
    /**
     * Clear all cached data
     */
    fun clearCache() {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // clear() also removes the version and the update time, so isCacheValid returns false
            // until the next save.
            prefs.edit().clear().apply()
            Log.d(TAG, "Cache cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache", e)
        }
    }
    
    /**
     * Check if cache exists for programs or device data
     */
    fun hasCachedData(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Checks presence only, ignoring version and age, so it can be true when
        // loadDeviceDataFromCache would still return null.
        return prefs.getString(KEY_PROGRAMS, null) != null || prefs.getString(KEY_DEVICE_DATA, null) != null
    }
    
    /**
     * Clean up resources
     */
    fun cleanup() {
        // No resources to clean up for OfflineCacheManager
    }
}
