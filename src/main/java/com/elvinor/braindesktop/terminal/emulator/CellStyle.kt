/*
 * Packs a cell's attribute flags and its two color values into one Long, so a cell's style is a
 * single primitive. encode builds the value; attributes, foreground and background each shift and
 * mask one field back out.
 */
package com.elvinor.braindesktop.terminal.emulator

/**
 * Cell styling: flag bits plus the foreground and background colors, packed into a single Long.
 *
 * Layout: bits 0-8    attribute flags
 *         bits 9-33   foreground (25 bits)
 *         bits 34-58  background (25 bits)
 *         bits 59-63  unused
 */
object CellStyle {
    /**
     * The flags use bits 0 to 7 of the 9 attribute bits.
     */
    const val BOLD = 1 shl 0
    const val DIM = 1 shl 1
    const val ITALIC = 1 shl 2
    const val UNDERLINE = 1 shl 3
    const val BLINK = 1 shl 4
    const val INVERSE = 1 shl 5
    const val INVISIBLE = 1 shl 6
    const val STRIKETHROUGH = 1 shl 7
    // Flag bit within a color value: set when the color holds a 24-bit RGB value.
    const val RGB = 1 shl 24

    private const val ATTRIBUTE_BITS = 9
    private const val ATTRIBUTE_MASK = (1L shl ATTRIBUTE_BITS) - 1

    // 24 bits of color plus the [RGB] flag.
    private const val COLOR_BITS = 25
    private const val COLOR_MASK = (1L shl COLOR_BITS) - 1

    /**
     * Foreground 256, background 257 and no attributes; both colors sit just above the 0 to 255
     * range.
     */
    val NORMAL: Long = encode(TerminalPalette.FOREGROUND, TerminalPalette.BACKGROUND, 0)

    fun attributes(style: Long): Int = (style and ATTRIBUTE_MASK).toInt()

    fun foreground(style: Long): Int = ((style ushr ATTRIBUTE_BITS) and COLOR_MASK).toInt()

    fun background(style: Long): Int = ((style ushr (ATTRIBUTE_BITS + COLOR_BITS)) and COLOR_MASK).toInt()

    /** The style for a freshly erased area: foreground 256 on the given background. */
    fun blank(background: Int): Long = encode(TerminalPalette.FOREGROUND, background, 0)

    /**
     * Each field is masked before shifting, so an oversized value is cut short instead of spilling
     * into its neighbour. For example, foreground RGB or 0x123456 keeps all 25 bits and lands at
     * bits 9 to 33.
     */
    fun encode(foreground: Int, background: Int, attributes: Int): Long {
        return (attributes.toLong() and ATTRIBUTE_MASK) or
            ((foreground.toLong() and COLOR_MASK) shl ATTRIBUTE_BITS) or
            ((background.toLong() and COLOR_MASK) shl (ATTRIBUTE_BITS + COLOR_BITS))
    }
}
