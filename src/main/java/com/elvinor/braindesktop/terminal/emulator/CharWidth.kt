/*
 * Tells how many cells a code point takes on the grid: 0 for combining marks and other zero-width
 * characters (they join the previous cell), 2 for East Asian wide and full-width characters and
 * wide emoji, 1 for everything else, including the blank (0) and wide-tail (-1) cell values.
 */
package com.elvinor.braindesktop.terminal.emulator

import android.icu.lang.UCharacter
import android.icu.lang.UProperty

object CharWidth {
    fun of(codePoint: Int): Int {
        // Below the combining block everything is narrow; this also covers 0 and WIDE_TAIL.
        if (codePoint < 0x300 || codePoint > 0x10FFFF) return 1
        when (UCharacter.getType(codePoint).toByte()) {
            UCharacter.NON_SPACING_MARK, UCharacter.ENCLOSING_MARK, UCharacter.FORMAT -> return 0
        }
        // Hangul medial vowels and final consonants join the leading consonant.
        if (codePoint in 0x1160..0x11FF) return 0
        return when (UCharacter.getIntPropertyValue(codePoint, UProperty.EAST_ASIAN_WIDTH)) {
            UCharacter.EastAsianWidth.WIDE, UCharacter.EastAsianWidth.FULLWIDTH -> 2
            else -> 1
        }
    }
}
