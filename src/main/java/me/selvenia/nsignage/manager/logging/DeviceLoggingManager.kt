package me.selvenia.nsignage.manager.logging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO 8601 formatter with Singapore timezone */
private fun Date.toIsoString(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
    formatter.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return formatter.format(this)
}
