/*
 * Turns a key press into the string sent to the program. encode chooses a sequence for each key
 * from the modifier bitmask and the two mode flags the caller passes. It hands the escape forms to
 * cursor, tilde and function, and uses withAlt for keys that take Alt as an ESC prefix. control
 * works on its own and maps a typed character to its Ctrl code. The object holds no state, so
 * modes must be passed on every call.
 */
package com.elvinor.braindesktop.terminal.emulator

/**
 * Translates key presses into the byte sequences terminals expect.
 *
 * The encoding follows the xterm conventions:
 * - Arrows, Home, End send `CSI A..D` / `CSI H` / `CSI F`, or the `SS3` form `ESC O x` when the
 *   session has application-cursor mode active. As soon as any modifier is held the parametrised
 *   form `CSI 1;<m> x` is used instead, where `<m>` encodes the modifiers as
 *   `1 + shift(1) + alt(2) + ctrl(4)`.
 * - Function and navigation keys send the `CSI n ~` block (`F1..F4` use `SS3 P..S` when unmodified).
 * - Ctrl maps letters to C0 control codes; the punctuation aliases xterm documents are folded in so
 *   Ctrl+[ is Escape, Ctrl+/ reports the historical ^_ and so on.
 * - Alt-modified keys are prefixed by ESC and Shift+Tab sends the back-tab `CSI Z`.
 */
object TerminalKeys {
    /**
     * Bit flags that are ORed together into the modifiers argument of encode.
     */
    const val SHIFT = 1
    const val ALT = 2
    const val CTRL = 4

    enum class Key {
        UP, DOWN, RIGHT, LEFT, HOME, END, PAGE_UP, PAGE_DOWN,
        INSERT, DELETE, BACKSPACE, TAB, ENTER, ESCAPE,
        F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
    }

    fun encode(key: Key, modifiers: Int, applicationCursor: Boolean, newLineMode: Boolean): String {
        // Alt is applied directly only to the plain keys below; for the escape forms it is already
        // folded into m.
        val alt = modifiers and ALT != 0
        // The xterm modifier parameter: 1 + shift + 2*alt + 4*ctrl, omitted entirely when nothing is held.
        val m = if (modifiers == 0) 0 else modifiers + 1
        val sequence = when (key) {
            Key.UP -> cursor('A', m, applicationCursor)
            Key.DOWN -> cursor('B', m, applicationCursor)
            Key.RIGHT -> cursor('C', m, applicationCursor)
            Key.LEFT -> cursor('D', m, applicationCursor)
            Key.HOME -> cursor('H', m, applicationCursor)
            Key.END -> cursor('F', m, applicationCursor)
            Key.PAGE_UP -> tilde(5, m)
            Key.PAGE_DOWN -> tilde(6, m)
            Key.INSERT -> tilde(2, m)
            Key.DELETE -> tilde(3, m)
            Key.F1 -> function('P', m)
            Key.F2 -> function('Q', m)
            Key.F3 -> function('R', m)
            Key.F4 -> function('S', m)
            Key.F5 -> tilde(15, m)
            Key.F6 -> tilde(17, m)
            Key.F7 -> tilde(18, m)
            Key.F8 -> tilde(19, m)
            Key.F9 -> tilde(20, m)
            Key.F10 -> tilde(21, m)
            Key.F11 -> tilde(23, m)
            Key.F12 -> tilde(24, m)
            // Ctrl+Backspace sends BS, while plain Backspace sends DEL.
            Key.BACKSPACE -> withAlt(if (modifiers and CTRL != 0) "\b" else "\u007F", alt)
            // Shift+Tab sends CSI Z with no ESC prefix, even when Alt is also held.
            Key.TAB -> if (modifiers and SHIFT != 0) "\u001B[Z" else withAlt("\t", alt)
            // In newLineMode, Enter sends CR LF instead of a lone CR.
            Key.ENTER -> withAlt(if (newLineMode) "\r\n" else "\r", alt)
            Key.ESCAPE -> withAlt("\u001B", alt)
        }
        return sequence
    }

    private fun cursor(final: Char, m: Int, application: Boolean) = when {
        // Any modifier forces the CSI form even in application mode; for example, Ctrl+Left sends
        // ESC[1;5D.
        m != 0 -> "\u001B[1;$m$final"
        application -> "\u001BO$final"
        else -> "\u001B[$final"
    }

    private fun tilde(number: Int, m: Int) = buildString {
        append("\u001B[")
        append(number)
        // For example, Page Up sends ESC[5~ with no modifier and ESC[5;2~ with Shift.
        if (m != 0) append(';').append(m)
        append('~')
    }

    private fun function(final: Char, m: Int) = buildString {
        // Unmodified F1 sends ESC O P; with Ctrl it becomes ESC[1;5P.
        if (m != 0) append("\u001B[1;").append(m) else append("\u001BO")
        append(final)
    }

    private fun withAlt(text: String, alt: Boolean) = if (alt) "\u001B$text" else text

    /**
     * The C0 control code for Ctrl+[codePoint], or -1 when the key has no control code.
     */
    fun control(codePoint: Int): Int = when (codePoint) {
        in 'a'.code..'z'.code -> codePoint - 'a'.code + 1
        in 'A'.code..'Z'.code -> codePoint - 'A'.code + 1
        ' '.code, '@'.code, '2'.code -> 0
        '['.code, '3'.code -> 27
        '\\'.code, '4'.code -> 28
        ']'.code, '5'.code -> 29
        '^'.code, '6'.code, '~'.code -> 30
        '_'.code, '-'.code, '7'.code, '/'.code -> 31
        '8'.code, '?'.code -> 127
        else -> -1
    }
}
