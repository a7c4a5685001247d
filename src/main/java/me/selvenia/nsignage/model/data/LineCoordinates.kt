package me.selvenia.nsignage.model.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 라인 좌표 (start, end)
 */
@Parcelize
data class LineCoordinates(
    val start: Point,
    val end: Point
) : Parcelable
