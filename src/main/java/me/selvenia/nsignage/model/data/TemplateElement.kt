/*
 * Holds one template media item, with its source URL, type, file name, optional checksum with
 * algorithm, position and duration, and flattens it to an Android Parcel. writeToParcel and
 * createFromParcel must handle the fields in the same order, since a Parcel carries no field
 * names.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class TemplateElement(
    val contentId: Int,
    val mediaUrl: String,
    val mediaType: String,
    val fileName: String,
    val checkSum: String = "",
    val checksumAlgorithm: String = "",
    val position: ElementPosition,
    val duration: Long
) : Parcelable {
    /**
     * The order is contentId, three strings, the checksum pair, the position and then the
     * duration, with the position nested inline.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(contentId)
        parcel.writeString(mediaUrl)
        parcel.writeString(mediaType)
        parcel.writeString(fileName)
        parcel.writeString(checkSum)
        parcel.writeString(checksumAlgorithm)
        position.writeToParcel(parcel, flags)
        parcel.writeLong(duration)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TemplateElement> {
        /**
         * Reads the fields back in write order, and any null string read here throws because of
         * the !!.
         */
        override fun createFromParcel(parcel: Parcel): TemplateElement = TemplateElement(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            position = parcelableCreator<ElementPosition>().createFromParcel(parcel),
            parcel.readLong()
        )

        override fun newArray(size: Int): Array<TemplateElement?> = arrayOfNulls(size)
    }
}
