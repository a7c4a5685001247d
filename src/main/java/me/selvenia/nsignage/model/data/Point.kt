package me.selvenia.nsignage.model.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A point of a divider line, in percent of the template's width (x) and height (y).
 */
@Parcelize
data class Point(
    val x: Float,
    val y: Float
) : Parcelable
