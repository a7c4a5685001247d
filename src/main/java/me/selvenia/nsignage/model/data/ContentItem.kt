/*
 * Describes one playlist entry, with its media source, optional checksum and optional placement,
 * and makes it Parcelable by hand. writeToParcel and createFromParcel must handle fields in
 * exactly the same order: ten required fields first, then six optional ones, each preceded by a
 * presence flag. Adding, removing or reordering a property means changing both methods together,
 * or every later field is read from the wrong offset.
 */
package me.selvenia.nsignage.model.data

import android.os.Parcel
import android.os.Parcelable

data class ContentItem(
    val content_id: Int,
    val playlist_id: Int,
    val position: Int,
    val duration: String,
    val file_name: String,
    val media_url: String,
    val media_type: String,
    val check_sum: String = "",
    val checksum_algorithm: String = "",
    val type: String,
    val template_id: Int? = null,
    val target_position: Int? = null,
    val top: Float? = null,
    val left: Float? = null,
    val width: Float? = null,
    val height: Float? = null
) : Parcelable {
    /**
     * No file descriptors are written, so zero is the only flag needed.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The default empty strings for check_sum and checksum_algorithm are written as they are, so
     * they come back as empty strings rather than null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(content_id)
        dest.writeInt(playlist_id)
        dest.writeInt(position)
        dest.writeString(duration)
        dest.writeString(file_name)
        dest.writeString(media_url)
        dest.writeString(media_type)
        dest.writeString(check_sum)
        dest.writeString(checksum_algorithm)
        dest.writeString(type)

        // Nullable fields are written as a presence flag (0/1) followed by the value
        if (this.template_id == null) {
            // For example, template_id = 7 writes 1 then 7, while null writes only 0, so the
            // parcel length varies from item to item.
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.template_id)
        }
        if (this.target_position == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.target_position)
        }
        if (this.top == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(this.top)
        }
        if (this.left == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(this.left)
        }
        if (this.width == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(this.width)
        }
        if (this.height == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(this.height)
        }
    }

    /**
     * The named companion serves as the static CREATOR field Android looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<ContentItem> {
        override fun createFromParcel(source: Parcel): ContentItem {
            // Required values are passed positionally in write order, and each !! throws if a
            // string slot reads as null. Each optional argument reads its flag first and reads the
            // value only when the flag is nonzero.
            return ContentItem(
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                template_id = if (source.readInt() == 0) null else source.readInt(),
                target_position = if (source.readInt() == 0) null else source.readInt(),
                top = if (source.readInt() == 0) null else source.readFloat(),
                left = if (source.readInt() == 0) null else source.readFloat(),
                width = if (source.readInt() == 0) null else source.readFloat(),
                height = if (source.readInt() == 0) null else source.readFloat()
            )
        }

        /**
         * Returns a null-filled array, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<ContentItem?> {
            return arrayOfNulls(size)
        }
    }
}
