package me.selvenia.nsignage.manager.logging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private fun Date.toIsoString(): String {
    val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
    // Singapore has no daylight saving, so XXX always prints +08:00 whatever the device zone.
    inputFormat.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return inputFormat.format(this)
}
