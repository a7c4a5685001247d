/*
 * Parcelable box placing an element by top, left, width and height floats.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ElementPosition(
    val top: Float,
    val left: Float,
    val width: Float,
    val height: Float
) : Parcelable
