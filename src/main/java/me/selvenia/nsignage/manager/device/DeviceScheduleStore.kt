/*
 * Stores one DeviceScheduleData as a Gson JSON string under a single key in its own
 * SharedPreferences file. save overwrites that value, get decodes it and clear removes it.
 */
package me.selvenia.nsignage.manager.device

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

import me.selvenia.nsignage.model.data.DeviceScheduleData

/**
 * Simple persistence layer for device-level schedules so they can be
 * restored on app launch.
 */
class DeviceScheduleStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(schedule: DeviceScheduleData) {
        // apply writes to disk in the background, but a get that follows already sees the new
        // value.
        prefs.edit()
            .putString(KEY_SCHEDULE, gson.toJson(schedule))
            .apply()
    }

    fun get(): DeviceScheduleData? {
        val json = prefs.getString(KEY_SCHEDULE, null) ?: return null
        return try {
            // Malformed JSON, or JSON that does not match DeviceScheduleData, is logged and
            // treated as nothing stored.
            gson.fromJson(json, DeviceScheduleData::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse stored device schedule", e)
            null
        }
    }

    fun clear() {
        prefs.edit().remove(KEY_SCHEDULE).apply()
    }

    companion object {
        private const val TAG = "DeviceScheduleStore"
        private const val PREFS_NAME = "device_schedule_prefs"
        private const val KEY_SCHEDULE = "device_schedule_json"
    }
}
