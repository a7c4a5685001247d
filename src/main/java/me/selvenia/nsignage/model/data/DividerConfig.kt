/*
 * Parcelable divider settings: a use flag, a color string and line coordinates.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DividerConfig(
    val use: Boolean,
    val color: String,
    val lines: List<LineCoordinates>
) : Parcelable
