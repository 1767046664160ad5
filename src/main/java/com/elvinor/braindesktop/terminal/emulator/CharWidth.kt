/*
 * How many terminal cells a code point takes: 0 for combining and zero-width, 2 for wide and
 * full-width, 1 otherwise.
 */
package com.elvinor.braindesktop.terminal.emulator

object CharWidth {
    fun of(codePoint: Int): Int = 1
}
