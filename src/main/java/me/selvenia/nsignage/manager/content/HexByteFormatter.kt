/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package me.selvenia.nsignage.manager.content

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
