/*
 * Bundles one playable item (an optional content item and an optional template layout with its
 * duration, interval, kind and program data) and implements Parcelable by hand so it can cross
 * Android component boundaries. writeToParcel and CREATOR.createFromParcel must handle fields in
 * exactly the same order and encoding; enums travel as their names and each nullable child is
 * preceded by an int flag.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 再生可能な統一モデル
 */
data class Playable(
    val id: String,
    val displayType: DisplayType,
    val contentItem: ContentItem? = null,
    val templateLayout: TemplateLayout? = null,
    val duration: Long,
    val interval: Long,
    val playableType: PlayableType,
    val programId: Int = 0,
    val programType: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // Enums are written by name, so DisplayType.valueOf on read throws if the writing side
        // knows a constant the reading side lacks.
        dest.writeString(displayType.name)
        // Nullable items are preceded by a 0/1 presence flag
        if (contentItem == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            contentItem.writeToParcel(dest, flags)
        }
        if (templateLayout == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            templateLayout.writeToParcel(dest, flags)
        }
        dest.writeLong(duration)
        dest.writeLong(interval)
        dest.writeString(playableType.name)
        dest.writeInt(programId)
        dest.writeString(programType)
    }

    companion object CREATOR : Parcelable.Creator<Playable> {
        /**
         * Reads fields in writeToParcel's order; a change on either side must be mirrored. The !!
         * reads throw if a string field arrives null.
         */
        override fun createFromParcel(parcel: Parcel): Playable {
            return Playable(
                id = parcel.readString()!!,
                displayType = DisplayType.valueOf(parcel.readString()!!),
                contentItem = if (parcel.readInt() == 0) null else ContentItem.CREATOR.createFromParcel(parcel),
                templateLayout = if (parcel.readInt() != 0) TemplateLayout.CREATOR.createFromParcel(parcel) else null,
                duration = parcel.readLong(),
                interval = parcel.readLong(),
                playableType = PlayableType.valueOf(parcel.readString()!!),
                programId = parcel.readInt(),
                programType = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Playable?> {
            return arrayOfNulls(size)
        }
    }
}
