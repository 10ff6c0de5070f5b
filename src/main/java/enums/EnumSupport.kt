/*
 * Turns an enum code into an ordinal by subtracting one, so code 0 gives -1.
 */
package enums

object EnumSupport {
    /** Enum codes are ordinal + 1, with 0 for null. */
    fun ordinalOf(code: Int) = code - 1
}
