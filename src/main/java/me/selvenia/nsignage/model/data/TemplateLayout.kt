/*
 * A timed template layout holds an ordered list of elements, a duration and an optional divider
 * configuration, and is written to and read from a Parcel. The element list goes out with a
 * leading count, so the reader knows how many element records follow.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class TemplateLayout(
    val templateId: Int,
    val elements: List<TemplateElement>,
    val duration: Long,
    val dividerConfig: DividerConfig? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(templateId)
        parcel.writeInt(elements.size)
        elements.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeLong(duration)
        // Presence flag before the optional divider config
        dividerConfig?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TemplateLayout> {
        override fun createFromParcel(parcel: Parcel): TemplateLayout {
            val templateId = parcel.readInt()
            val elementsSize = parcel.readInt()
            val elements = ArrayList<TemplateElement>(elementsSize)
            for (i in 0 until elementsSize) {
                elements.add(TemplateElement.CREATOR.createFromParcel(parcel))
            }
            val duration = parcel.readLong()
            val hasDivider = parcel.readInt()
            // Any nonzero flag counts as present, so a layout with two elements and no divider
            // reads as id, count 2, two element records, duration, then 0.
            val dividerConfig = if (hasDivider == 0) null else parcelableCreator<DividerConfig>().createFromParcel(parcel)
            return TemplateLayout(templateId, elements, duration, dividerConfig)
        }

        override fun newArray(size: Int): Array<TemplateLayout?> = arrayOfNulls(size)
    }
}
