package me.selvenia.nsignage.helper

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import me.selvenia.nsignage.model.data.Program

object ScheduleValidator {
    
    /**
     * Filter programs based on current time and date validity
     * @param programs List of all available programs
     * @param currentTime Current time as Calendar
     * @return List of programs that are currently valid for display
     */
    fun filterActivePrograms(programs: List<Program>, currentTime: Calendar = Calendar.getInstance()): List<Program> {
        // Only "program" and "program-template" are checked against the schedule. Any type not
        // listed here is dropped.
        return programs.filter { program ->
            // Always include template, content and playlist types
            when (program.type) {
                "template" -> true
                "program" -> isProgramActive(program, currentTime)
                "program-template" -> isProgramActive(program, currentTime) // program + template combined
                "content" -> true
                "playlist" -> true
                else -> false
            }
        }
    }
    
    /**
     * Check if a program is active at the given time
     * @param program Program to check
     * @param currentTime Current time as Calendar
     * @return true if program is active, false otherwise
     */
    fun isProgramActive(program: Program, currentTime: Calendar = Calendar.getInstance()): Boolean {
        Log.d("ScheduleValidator", "=== Checking program: ${program.program_name} (ID: ${program.program_id}) ===")

        // Check date range
        if (!isProgramInDateRange(program, currentTime)) {
            Log.d("ScheduleValidator", "Program '${program.program_name}' is outside date range")
            return false
        }

        // Calendar numbers days from SUNDAY=1 to SATURDAY=7. Subtracting 1 gives 0..6, which is
        // the form daytime.days is compared against.
        val dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK) - 1 // Convert to 0=Sunday format
        // Zero-padded HH:mm, so timeToMinutes can split it on ':'.
        val currentTimeStr = String.format("%02d:%02d",
            currentTime.get(Calendar.HOUR_OF_DAY),
            currentTime.get(Calendar.MINUTE))

        Log.d("ScheduleValidator", "Current time: $currentTimeStr, Day of week: $dayOfWeek")

        // Check daytimes schedule
        val isActive = program.settings.daytimes.any { daytime ->
            val dayMatches = daytime.days.contains(dayOfWeek)
            // Day and time are matched within the same daytime entry. A day from one entry never
            // pairs with a time range from another.
            val timeMatches = daytime.times.any { timeRange ->
                val inRange = isTimeInRange(currentTimeStr, timeRange.from, timeRange.to)
                Log.d("ScheduleValidator", "  Time range: ${timeRange.from}-${timeRange.to}, In range: $inRange")
                inRange
            }
            Log.d("ScheduleValidator", "  Day match: $dayMatches, Time match: $timeMatches")
            dayMatches && timeMatches
        }

        Log.d("ScheduleValidator", "Program '${program.program_name}' is active: $isActive")
        return isActive
    }
    
    /**
     * Check if current date is within program's date range
     */
    private fun isProgramInDateRange(program: Program, currentTime: Calendar): Boolean {
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val currentDateStr = dateFormatter.format(currentTime.time)

            val startDateStr = program.program_start_date
            val endDateStr = program.program_end_date

            Log.d("ScheduleValidator", "  Date range check: $startDateStr to $endDateStr, current: $currentDateStr")

            // A malformed or blank date throws and reaches the catch, which hides the program.
            val startDate = dateFormatter.parse(startDateStr)!!
            val endDate = dateFormatter.parse(endDateStr)!!
            // Formatting and reparsing the current date drops its time of day. Both ends of the
            // range are inclusive, so the program shows for the whole of its end date.
            val currentDate = dateFormatter.parse(currentDateStr)!!

            val inRange = currentDate >= startDate && currentDate <= endDate
            Log.d("ScheduleValidator", "  Date range valid: $inRange")

            return inRange
        } catch (e: Exception) {
            Log.e("ScheduleValidator", "Error parsing dates for program '${program.program_name}'", e)
            return false // If date parsing fails, hide the program
        }
    }
    
    /**
     * Check if current time is within the given time range
     */
    private fun isTimeInRange(currentTime: String, fromTime: String, toTime: String): Boolean {
        val current = timeToMinutes(currentTime)
        val from = timeToMinutes(fromTime)
        val to = timeToMinutes(toTime)
        
        // Both bounds are inclusive. For 22:00-07:00, from=1320 and to=420. 23:30 (1410) matches,
        // and 08:00 (480) does not. When from equals to, only that one minute matches.
        return if (from <= to) {
            // Normal time range (e.g., 09:00-18:00)
            current in from..to
        } else {
            // Cross-midnight time range (e.g., 22:00-07:00)
            current >= from || current <= to
        }
    }
    
    /**
     * Convert time string (HH:mm) to minutes since midnight
     */
    private fun timeToMinutes(time: String): Int {
        // A value without ':' or with non-numeric parts throws here. Nothing in this object
        // catches it, so the exception propagates out of isProgramActive.
        val parts = time.split(":")
        val hours = parts[0].toInt()
        val minutes = parts[1].toInt()
        // For example, "09:30" gives 9*60+30 = 570.
        return hours * 60 + minutes
    }
}
