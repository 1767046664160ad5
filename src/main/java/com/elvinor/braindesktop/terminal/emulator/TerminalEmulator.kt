package com.elvinor.braindesktop.terminal.emulator

import java.net.URLDecoder
import java.util.Base64

/**
 * A VT100/xterm-compatible terminal engine operating on a primary and an alternate
 * [ScreenBuffer] with scrollback.
 *
 * The engine is headless: [append] consumes raw PTY bytes and [screen] exposes the
 * resulting grid for rendering. Input is decoded as UTF-8 and parsed by an explicit
 * VT state machine, which keeps escape sequences spanning chunk boundaries correct
 * and makes malformed input harmless (it is ignored rather than rendered literally).
 *
 * Not thread-safe: [append] and every grid-mutating operation must be serialized by
 * the caller.
 *
 * Coverage: cursor movement, screen and line erase, insert/delete line and character,
 * scroll regions, wide/zero-width characters, print-repeat, DEC private modes 1 5 6 7 9
 * 12 25 47 66 1000 1002 1003 1004 1006 1047 1048 1049 2004 2026, SGR/X10 mouse report
 * encoding, charsets (DEC graphics and UK in G0-G3, SO/SI), OSC 0/2/4/7/10-12/
 * 52/104/110-112/633, DECRQSS, 8-bit C1 controls, window-manipulation reports,
 * ESC 7/8, device attributes and status reports.
 */
class TerminalEmulator(
    columns: Int,
    rows: Int,
    scrollback: Int,
    private val host: Host,
) {
    var columns = columns.coerceAtLeast(MIN_COLUMNS)
        private set
    var rows = rows.coerceAtLeast(1)
        private set

    /** Current dynamic color table (programs retheme it at runtime via OSC 4/10-12). */
    val palette = TerminalPalette()

    private val main = ScreenBuffer(this.columns, this.rows, scrollback)
    private val alternate = ScreenBuffer(this.columns, this.rows, 0)
    var screen = main
        private set

    // Cursor state ------------------------------------------------------------

    var cursorRow = 0
        private set
    var cursorCol = 0
        private set

    /** True when the next printed codepoint should wrap before being written. */
    private var pendingWrap = false

    private var foreground = TerminalPalette.FOREGROUND
    private var background = TerminalPalette.BACKGROUND
    private var attributes = 0
    private var style = CellStyle.NORMAL

    /** Inclusive scrolling region; resets when the screen is resized. */
    private var marginTop = 0
    private var marginBottom = this.rows - 1

    // Mode state ---------------------------------------------------------------

    var applicationCursorKeys = false
        private set
    var applicationKeypad = false
        private set
    private var autoWrap = true
    private var originMode = false
    private var insertMode = false
    var newLineMode = false
        private set
    var cursorVisible = true
        private set
    var reverseVideo = false
        private set
    var bracketedPaste = false
        private set
    var mouseTracking = MouseTracking.NONE
        private set
    var mouseSgr = false
        private set
    var focusReporting = false
        private set
    /** Mode 2026: the host should hold repainting while an update is in flight. */
    var synchronizedOutput = false
        private set

    /** Cursor shape selected by DECSCUSR. */
    var cursorShape = CursorShape.BLOCK
        private set

    /** Whether the selected cursor shape blinks. */
    var cursorBlinks = false
        private set

    /** Working directory reported through OSC 7, as a decoded path. */
    var reportedDirectory: String? = null
        private set

    /** Title most recently set by the program through OSC 0/2. */
    var title = ""
        private set

    /**
     * Pixel size of a cell, pushed in by the frontend once it can measure glyphs.
     * Zero means unknown: the pixel answers to XTWINOPS 14/16 then report zero sizes.
     */
    var cellWidthPx = 0
    var cellHeightPx = 0

    /**
     * Bumped on every resize, so anything keying on positions can tell that the
     * layout changed.
     */
    var layoutGeneration = 0
        private set

    // Character sets -------------------------------------------------------------

    private val charsets = IntArray(4) { CHARSET_ASCII }
    private var shiftOut = false

    /** Per-column tab stops; seeded every 8 columns and mutable via HTS/TBC. */
    private var tabStops = BooleanArray(this.columns)

    // Saved state (DEC private 1048/1049 and ESC 7/8) ---------------------------

    private class SavedCursor {
        var saved = false
        var row = 0
        var col = 0
        var pendingWrap = false
        var foreground = TerminalPalette.FOREGROUND
        var background = TerminalPalette.BACKGROUND
        var attributes = 0
        var originMode = false
        val charsets = IntArray(4)
        var shiftOut = false
    }

    private val savedMain = SavedCursor()
    private val savedAlternate = SavedCursor()

    /** Last printed codepoint (final, translated), for CSI b print-repeat. */
    private var lastPrinted = -1

    // Parser -------------------------------------------------------------------

    private var state = GROUND
    private val params = IntArray(MAX_PARAMS)
    private val subParam = BooleanArray(MAX_PARAMS)
    private var paramCount = 0
    private var privateMarker = 0
    private var intermediate = 0
    private var intermediateCount = 0
    private var dcsFinal = 0
    private val stringBuffer = StringBuilder()

    // OSC 633 shell integration: where the running command's output started, in
    // scrolledTotal coords, so its output can be pulled out as text when it ends.
    private var commandOutputLine = -1L
    private var commandOutputCol = 0
    private var stringOverflow = false
    /** Whether the current OSC/DCS payload is retained after its terminator. */
    private var collectString = false

    // UTF-8 ---------------------------------------------------------------------

    private var utf8Remaining = 0
    private var utf8Value = 0
    private var utf8Min = 0

    init {
        resetTabStops()
    }

    val isAlternateScreen: Boolean
        get() = screen === alternate

    /** Feeds raw PTY bytes into the emulator. */
    fun append(bytes: ByteArray, length: Int = bytes.size) {
        for (i in 0 until length) decode(bytes[i].toInt() and 0xFF)
    }

    // UTF-8 decoding --------------------------------------------------------------

    private fun decode(byte: Int) {
        if (utf8Remaining == 0) {
            when {
                byte < 0x80 -> process(byte)
                byte ushr 5 == 0b110 -> {
                    utf8Remaining = 1; utf8Value = byte and 0x1F; utf8Min = 0x80
                }
                byte ushr 4 == 0b1110 -> {
                    utf8Remaining = 2; utf8Value = byte and 0x0F; utf8Min = 0x800
                }
                byte ushr 3 == 0b11110 -> {
                    utf8Remaining = 3; utf8Value = byte and 0x07; utf8Min = 0x10000
                }
                else -> process(REPLACEMENT)
            }
            return
        }
        if (byte and 0xC0 != 0x80) {
            // Interrupted sequence: emit a replacement and reprocess the byte.
            utf8Remaining = 0
            process(REPLACEMENT)
            decode(byte)
            return
        }
        utf8Value = (utf8Value shl 6) or (byte and 0x3F)
        utf8Remaining--
        if (utf8Remaining == 0) {
            process(
                if (utf8Value < utf8Min || utf8Value > 0x10FFFF || utf8Value in 0xD800..0xDFFF) {
                    REPLACEMENT
                } else {
                    utf8Value
                },
            )
        }
    }

    // State machine ------------------------------------------------------------------

    private fun process(codePoint: Int) {
        // CAN and SUB abort any sequence; ESC restarts parsing from the escape state,
        // terminating string-like sequences. These bind in every state, including the
        // string states. Catching ESC here also guarantees a new escape sequence is
        // never swallowed by a string state, however the terminator and the new
        // sequence are split across reads.
        if (codePoint == ESC) {
            finishString(ST)
            startSequence()
            state = ESCAPE
            return
        }
        if (codePoint == CAN || codePoint == SUB) {
            state = GROUND
            return
        }
        // 8-bit (C1) control codes are handled the same way in every state.
        if (codePoint in 0x80..0x9F) {
            handleC1Control(codePoint)
            return
        }
        when (state) {
            GROUND -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint == DEL -> Unit
                else -> print(codePoint)
            }
            ESCAPE -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint < 0x30 -> {
                    collectIntermediate(codePoint)
                    state = ESCAPE_INTERMEDIATE
                }
                codePoint == '['.code -> state = CSI_ENTRY
                codePoint == ']'.code -> startString(OSC_STRING)
                codePoint == 'P'.code -> state = DCS_ENTRY
                codePoint == 'X'.code || codePoint == '^'.code || codePoint == '_'.code -> {
                    state = IGNORED_STRING
                }
                codePoint == DEL -> Unit
                else -> {
                    state = GROUND
                    escapeDispatch(codePoint)
                }
            }
            ESCAPE_INTERMEDIATE -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint < 0x30 -> collectIntermediate(codePoint)
                codePoint == DEL -> Unit
                else -> {
                    state = GROUND
                    escapeDispatch(codePoint)
                }
            }
            CSI_ENTRY, CSI_PARAM -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint < 0x30 -> {
                    collectIntermediate(codePoint)
                    state = CSI_INTERMEDIATE
                }
                codePoint <= '9'.code -> {
                    addDigit(codePoint - '0'.code)
                    state = CSI_PARAM
                }
                codePoint == ';'.code -> {
                    nextParam(subParameter = false)
                    state = CSI_PARAM
                }
                codePoint == ':'.code -> {
                    nextParam(subParameter = true)
                    state = CSI_PARAM
                }
                codePoint < 0x40 -> {
                    if (state == CSI_ENTRY) {
                        privateMarker = codePoint
                        state = CSI_PARAM
                    } else {
                        state = CSI_IGNORE
                    }
                }
                codePoint < 0x7F -> {
                    state = GROUND
                    csiDispatch(codePoint)
                }
                codePoint == DEL -> Unit
                else -> state = CSI_IGNORE
            }
            CSI_INTERMEDIATE -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint < 0x30 -> collectIntermediate(codePoint)
                codePoint < 0x40 -> state = CSI_IGNORE
                codePoint < 0x7F -> {
                    state = GROUND
                    csiDispatch(codePoint)
                }
                codePoint == DEL -> Unit
                else -> state = CSI_IGNORE
            }
            CSI_IGNORE -> when {
                codePoint < 0x20 -> control(codePoint)
                codePoint in 0x40 until DEL -> state = GROUND
            }
            DCS_ENTRY, DCS_PARAM -> when {
                codePoint < 0x20 -> {}
                codePoint < 0x30 -> {
                    collectIntermediate(codePoint)
                    state = DCS_INTERMEDIATE
                }
                codePoint <= '9'.code -> {
                    addDigit(codePoint - '0'.code)
                    state = DCS_PARAM
                }
                codePoint == ';'.code -> {
                    nextParam(subParameter = false)
                    state = DCS_PARAM
                }
                codePoint == ':'.code -> {
                    nextParam(subParameter = true)
                    state = DCS_PARAM
                }
                codePoint < 0x40 -> {
                    if (state == DCS_ENTRY) {
                        privateMarker = codePoint
                        state = DCS_PARAM
                    } else {
                        state = DCS_IGNORE
                    }
                }
                codePoint < 0x7F -> startDcs(codePoint)
            }
            DCS_INTERMEDIATE -> when {
                codePoint < 0x20 -> {}
                codePoint < 0x30 -> collectIntermediate(codePoint)
                codePoint < 0x40 -> state = DCS_IGNORE
                codePoint < 0x7F -> startDcs(codePoint)
            }
            DCS_PASSTHROUGH -> if (codePoint >= 0x20 && codePoint != DEL) appendString(codePoint)
            DCS_IGNORE -> {}
            OSC_STRING -> when (codePoint) {
                BEL -> {
                    // BEL also terminates an OSC string.
                    finishString(BEL_TERMINATOR)
                    state = GROUND
                }
                else -> if (codePoint >= 0x20) appendString(codePoint)
            }
            IGNORED_STRING -> {}
        }
    }

    /** Handles an 8-bit (C1) control code; these are never printed. */
    private fun handleC1Control(codePoint: Int) {
        when (codePoint) {
            0x90 -> { finishString(ST); startSequence(); state = DCS_ENTRY }  // DCS
            0x9B -> { finishString(ST); startSequence(); state = CSI_ENTRY }  // CSI
            0x9C -> { finishString(ST); state = GROUND }                       // ST
            0x9D -> { finishString(ST); startString(OSC_STRING) }              // OSC
            // SOS, PM and APC open an ignored string that runs to ST or ESC.
            0x98, 0x9E, 0x9F -> { finishString(ST); state = IGNORED_STRING }
            else -> {
                // Inside OSC and DCS strings the remaining C1 codes are ignored.
                if (state == OSC_STRING || state == DCS_PASSTHROUGH) return
                state = GROUND
                when (codePoint) {
                    0x84 -> index()
                    0x85 -> { carriageReturn(); index() }
                    0x88 -> tabStops[cursorCol] = true
                    0x8D -> reverseIndex()
                    // Other C1 controls have no action here.
                }
            }
        }
    }

    private fun control(codePoint: Int) {
        when (codePoint) {
            BEL -> host.onBell()
            0x08 -> backspace()
            0x09 -> tab(1)
            0x0A, 0x0B, 0x0C -> {
                index()
                if (newLineMode) carriageReturn()
            }
            0x0D -> carriageReturn()
            0x0E -> shiftOut = true
            0x0F -> shiftOut = false
        }
    }

    private fun startSequence() {
        paramCount = 0
        privateMarker = 0
        intermediate = 0
        intermediateCount = 0
    }

    private fun collectIntermediate(codePoint: Int) {
        // More than one intermediate is unsupported and voids the dispatch.
        if (intermediateCount++ == 0) intermediate = codePoint
    }

    private fun firstParam() {
        params[0] = -1
        subParam[0] = false
        paramCount = 1
    }

    private fun addDigit(digit: Int) {
        if (paramCount == 0) firstParam()
        val index = paramCount - 1
        val current = params[index]
        params[index] = if (current < 0) digit else (current * 10 + digit).coerceAtMost(MAX_PARAM_VALUE)
    }

    private fun nextParam(subParameter: Boolean) {
        if (paramCount == 0) firstParam()
        if (paramCount < MAX_PARAMS) {
            params[paramCount] = -1
            subParam[paramCount] = subParameter
            paramCount++
        }
    }

    /** Returns parameter [index], or [default] when it is omitted or absent. */
    private fun param(index: Int, default: Int): Int {
        val value = if (index < paramCount) params[index] else -1
        return if (value < 0) default else value
    }

    /** Returns parameter [index] as a count, where 0 is treated as the default of 1. */
    private fun count(index: Int): Int = param(index, 1).coerceAtLeast(1)

    private fun startString(stringState: Int) {
        stringBuffer.setLength(0)
        stringOverflow = false
        collectString = true
        state = stringState
    }

    private fun startDcs(finalChar: Int) {
        dcsFinal = finalChar
        // Only `$q` and `+q` requests are collected; everything else is consumed and dropped.
        collectString = finalChar == 'q'.code && intermediateCount == 1 &&
            (intermediate == '$'.code || intermediate == '+'.code)
        stringBuffer.setLength(0)
        stringOverflow = false
        state = DCS_PASSTHROUGH
    }

    private fun appendString(codePoint: Int) {
        if (!collectString) return
        if (stringBuffer.length < MAX_STRING) stringBuffer.appendCodePoint(codePoint)
        else stringOverflow = true
    }

    private fun finishString(terminator: String) {
        val kind = state
        state = GROUND
        if (stringOverflow || !collectString) {
            collectString = false
            return
        }
        collectString = false
        when (kind) {
            OSC_STRING -> operatingSystemCommand(stringBuffer.toString(), terminator)
            DCS_PASSTHROUGH -> deviceControlString(stringBuffer.toString())
        }
    }

    // Printing ------------------------------------------------------------------------

    private fun print(codePoint: Int) = printTranslated(translate(codePoint))

    private fun printTranslated(codePoint: Int) {
        // Everything below U+0300 occupies a single cell.
        val width = if (codePoint < 0x300) 1 else CharWidth.of(codePoint)
        if (width == 0) {
            combine(codePoint)
            return
        }
        if (pendingWrap) {
            if (autoWrap) {
                wrapToNextRow()
            } else {
                pendingWrap = false
            }
        }
        // A double-width glyph that does not fit in the last cell wraps as a whole.
        if (width == 2 && cursorCol == columns - 1) {
            if (!autoWrap) return
            screen.line(cursorRow).erase(cursorCol, columns, blank())
            wrapToNextRow()
        }
        val line = screen.line(cursorRow)
        if (insertMode) line.insert(cursorCol, width, blank())
        line.write(cursorCol, codePoint, width, style)
        lastPrinted = codePoint
        cursorCol += width
        if (cursorCol >= columns) {
            // Park the cursor on the last cell; the next printable wraps.
            cursorCol = columns - 1
            pendingWrap = autoWrap
        }
    }

    private fun wrapToNextRow() {
        screen.line(cursorRow).wrapped = true
        index()
        cursorCol = 0
    }

    private fun combine(codePoint: Int) {
        var col = if (pendingWrap) cursorCol else cursorCol - 1
        if (col < 0) return
        val line = screen.line(cursorRow)
        // -1 marks the second cell of a wide character.
        if (line.codePoints[col] == ScreenRow.WIDE_TAIL && col > 0) col--
        if (line.codePoints[col] != 0) line.addCombining(col, codePoint)
    }

    private fun translate(codePoint: Int): Int {
        if (codePoint > 0x7E) return codePoint
        val slot = if (shiftOut) 1 else 0
        return when (charsets[slot]) {
            CHARSET_DEC_GRAPHICS -> if (codePoint >= 0x5F) DEC_GRAPHICS[codePoint - 0x5F] else codePoint
            CHARSET_UK -> if (codePoint == '#'.code) 0xA3 else codePoint
            else -> codePoint
        }
    }

    // Cursor operations ------------------------------------------------------------------

    private fun blank(): Long = CellStyle.blank(background)

    private fun index() {
        pendingWrap = false
        when {
            cursorRow == marginBottom -> scrollUp(n = 1, savePrimary = true)
            cursorRow < rows - 1 -> cursorRow++
        }
    }

    private fun reverseIndex() {
        pendingWrap = false
        when {
            cursorRow == marginTop -> scrollDown(marginTop, 1)
            cursorRow > 0 -> cursorRow--
        }
    }

    private fun carriageReturn() {
        cursorCol = 0
        pendingWrap = false
    }

    private fun backspace() {
        if (cursorCol > 0) cursorCol--
        pendingWrap = false
    }

    /**
     * Advances n tab stops rightward, landing on the last column at worst.
     */
    private fun tab(n: Int) {
        var col = cursorCol
        repeat(n) {
            do {
                col++
            } while (col < columns - 1 && !tabStops[col])
        }
        cursorCol = col.coerceAtMost(columns - 1)
        pendingWrap = false
    }

    private fun backTab(n: Int) {
        var col = cursorCol
        repeat(n) {
            while (col > 0) {
                col--
                if (tabStops[col]) break
            }
        }
        cursorCol = col
        pendingWrap = false
    }

    private fun resetTabStops() {
        for (i in tabStops.indices) tabStops[i] = i % 8 == 0 && i > 0
    }

    private fun moveTo(row: Int, col: Int) {
        cursorRow = if (originMode) {
            (row + marginTop).coerceIn(marginTop, marginBottom)
        } else {
            row.coerceIn(0, rows - 1)
        }
        cursorCol = col.coerceIn(0, columns - 1)
        pendingWrap = false
    }

    private fun cursorUp(n: Int) {
        val limit = if (cursorRow < marginTop) 0 else marginTop
        cursorRow = (cursorRow - n).coerceAtLeast(limit)
        pendingWrap = false
    }

    private fun cursorDown(n: Int) {
        val limit = if (cursorRow > marginBottom) rows - 1 else marginBottom
        cursorRow = (cursorRow + n).coerceAtMost(limit)
        pendingWrap = false
    }

    private fun cursorColumn(col: Int) {
        cursorCol = col.coerceIn(0, columns - 1)
        pendingWrap = false
    }

    private fun scrollUp(n: Int, savePrimary: Boolean) {
        val fill = blank()
        repeat(n.coerceAtMost(marginBottom - marginTop + 1)) {
            screen.scrollUp(marginTop, marginBottom, fill, savePrimary)
        }
    }

    private fun scrollDown(top: Int, n: Int) {
        val fill = blank()
        repeat(n.coerceAtMost(marginBottom - top + 1)) { screen.scrollDown(top, marginBottom, fill) }
    }

    private fun eraseInLine(mode: Int) {
        val line = screen.line(cursorRow)
        val fill = blank()
        when (mode) {
            0 -> {
                line.erase(cursorCol, columns, fill)
                line.wrapped = false
            }
            1 -> line.erase(0, cursorCol + 1, fill)
            2 -> line.clear(fill)
        }
    }

    private fun eraseInDisplay(mode: Int) {
        val fill = blank()
        when (mode) {
            0 -> {
                eraseInLine(0)
                for (row in cursorRow + 1 until rows) screen.line(row).clear(fill)
            }
            1 -> {
                for (row in 0 until cursorRow) screen.line(row).clear(fill)
                eraseInLine(1)
            }
            2 -> for (row in 0 until rows) screen.line(row).clear(fill)
            3 -> screen.clearHistory()
        }
    }

    private fun insertLines(n: Int) {
        if (cursorRow !in marginTop..marginBottom) return
        val fill = blank()
        repeat(n.coerceAtMost(marginBottom - cursorRow + 1)) {
            screen.scrollDown(cursorRow, marginBottom, fill)
        }
        carriageReturn()
    }

    private fun deleteLines(n: Int) {
        if (cursorRow !in marginTop..marginBottom) return
        val fill = blank()
        repeat(n.coerceAtMost(marginBottom - cursorRow + 1)) {
            screen.scrollUp(cursorRow, marginBottom, fill, saveHistory = false)
        }
        carriageReturn()
    }

    // Escape dispatch ---------------------------------------------------------------------

    private fun escapeDispatch(code: Int) {
        if (intermediateCount > 1) return
        when (intermediate) {
            '('.code, ')'.code, '*'.code, '+'.code -> charsets[intermediate - '('.code] =
                when (code.toChar()) {
                    '0' -> CHARSET_DEC_GRAPHICS
                    'A' -> CHARSET_UK
                    else -> CHARSET_ASCII
                }
            '#'.code -> if (code == '8'.code) alignmentTest()
            0 -> when (code.toChar()) {
                '7' -> saveCursor()
                '8' -> restoreCursor()
                'D' -> index()
                'E' -> { carriageReturn(); index() }
                'H' -> tabStops[cursorCol] = true
                'M' -> reverseIndex()
                'c' -> reset()
                '=' -> applicationKeypad = true
                '>' -> applicationKeypad = false
                'Z' -> host.reply(PRIMARY_DEVICE_ATTRIBUTES)
            }
        }
    }

    // CSI dispatch --------------------------------------------------------------------------

    private fun csiDispatch(code: Int) {
        if (intermediateCount > 1) return
        val f = code.toChar()
        when (privateMarker) {
            '?'.code -> when (intermediate) {
                0 -> csiPrivate(f)
                '$'.code -> if (f == 'p') {
                    host.reply("\u001B[?" + param(0, 0) + ";" + privateModeValue(param(0, 0)) + "\$y")
                }
            }
            '>'.code -> if (intermediate == 0) when (f) {
                'c' -> if (param(0, 0) == 0) host.reply(SECONDARY_DEVICE_ATTRIBUTES)
                'q' -> if (param(0, 0) == 0) host.reply("\u001BP>|\u001B\\")
            }
            0 -> when (intermediate) {
                0 -> csiStandard(f)
                ' '.code -> if (f == 'q') setCursorStyle(param(0, 0))
                '$'.code -> if (f == 'p') {
                    host.reply("\u001B[" + param(0, 0) + ";" + ansiModeValue(param(0, 0)) + "\$y")
                }
                // DECSTR.
                '!'.code -> if (f == 'p') softReset()
            }
        }
    }

    private fun csiStandard(f: Char) {
        when (f) {
            'A' -> cursorUp(count(0))
            'B', 'e' -> cursorDown(count(0))
            'C', 'a' -> cursorColumn(cursorCol + count(0))
            'D' -> cursorColumn(cursorCol - count(0))
            'E' -> { cursorDown(count(0)); carriageReturn() }
            'F' -> { cursorUp(count(0)); carriageReturn() }
            'G', '`' -> cursorColumn(count(0) - 1)
            'H', 'f' -> moveTo(count(0) - 1, count(1) - 1)
            'd' -> moveTo(count(0) - 1, cursorCol)
            'I' -> tab(count(0))
            'Z' -> backTab(count(0))
            'J' -> eraseInDisplay(param(0, 0))
            'K' -> eraseInLine(param(0, 0))
            'L' -> insertLines(count(0))
            'M' -> deleteLines(count(0))
            'P' -> {
                screen.line(cursorRow).delete(cursorCol, count(0), blank())
                pendingWrap = false
            }
            'S' -> scrollUp(count(0), savePrimary = false)
            'T' -> if (paramCount <= 1) scrollDown(marginTop, count(0))
            'X' -> screen.line(cursorRow).erase(cursorCol, cursorCol + count(0), blank())
            '@' -> {
                screen.line(cursorRow).insert(cursorCol, count(0), blank())
                pendingWrap = false
            }
            'b' -> if (lastPrinted >= 0) {
                val repeats = count(0).coerceAtMost(MAX_REPEAT)
                repeat(repeats) { printTranslated(lastPrinted) }
            }
            'g' -> when (param(0, 0)) {
                0 -> tabStops[cursorCol] = false
                3 -> tabStops.fill(false)
            }
            'h', 'l' -> repeat(paramCount) { setAnsiMode(params[it], f == 'h') }
            'm' -> selectGraphicRendition()
            'n' -> when (param(0, 0)) {
                5 -> host.reply("\u001B[0n")
                6 -> host.reply("\u001B[" + reportedRow + ";" + (cursorCol + 1) + "R")
            }
            'c' -> if (param(0, 0) == 0) host.reply(PRIMARY_DEVICE_ATTRIBUTES)
            's' -> saveCursor()
            'u' -> restoreCursor()
            'r' -> {
                // An omitted or zero bottom margin means the last row.
                val top = count(0) - 1
                val bottom = param(1, 0).let { if (it == 0) rows else it } - 1
                setMargins(top, bottom)
            }
            't' -> windowOperation(param(0, 0))
            else -> {}
        }
    }

    private val reportedRow: Int get() = if (originMode) cursorRow - marginTop + 1 else cursorRow + 1

    private fun setMargins(top: Int, bottom: Int) {
        val newTop = top.coerceIn(0, rows - 1)
        val newBottom = bottom.coerceIn(0, rows - 1)
        if (newTop >= newBottom) return
        marginTop = newTop
        marginBottom = newBottom
        moveTo(0, 0)
    }

    private fun csiPrivate(f: Char) {
        when (f) {
            'h', 'l' -> repeat(paramCount) { setPrivateMode(params[it], f == 'h') }
            'J' -> eraseInDisplay(param(0, 0))
            'K' -> eraseInLine(param(0, 0))
            'n' -> if (param(0, 0) == 6) host.reply("\u001B[?" + reportedRow + ";" + (cursorCol + 1) + "R")
            else -> {}
        }
    }

    /** Answers XTWINOPS by reporting what the host has informed us about the layout. */
    private fun windowOperation(operation: Int) = when (operation) {
        11 -> host.reply("\u001B[1t")
        13 -> host.reply("\u001B[3;0;0t")
        14 -> host.reply("\u001B[4;" + rows * cellHeightPx + ";" + columns * cellWidthPx + "t")
        16 -> host.reply("\u001B[6;" + cellHeightPx + ";" + cellWidthPx + "t")
        18, 19 -> host.reply("\u001B[8;" + rows + ";" + columns + "t")
        else -> {}
    }

    private fun setCursorStyle(value: Int) {
        cursorShape = when (value) {
            3, 4 -> CursorShape.UNDERLINE
            5, 6 -> CursorShape.BAR
            else -> CursorShape.BLOCK
        }
        cursorBlinks = value == 0 || value % 2 == 1
    }

    private fun setAnsiMode(mode: Int, on: Boolean) {
        when (mode) {
            4 -> insertMode = on
            20 -> newLineMode = on
        }
    }

    private fun setPrivateMode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> applicationCursorKeys = on
            5 -> reverseVideo = on
            6 -> { originMode = on; moveTo(0, 0) }
            7 -> { autoWrap = on; if (!on) pendingWrap = false }
            9 -> setMouseTracking(MouseTracking.X10, on)
            12 -> cursorBlinks = on
            25 -> cursorVisible = on
            47 -> switchScreen(toAlternate = on, clear = false)
            66 -> applicationKeypad = on
            1000 -> setMouseTracking(MouseTracking.NORMAL, on)
            1002 -> setMouseTracking(MouseTracking.BUTTON_EVENT, on)
            1003 -> setMouseTracking(MouseTracking.ANY_EVENT, on)
            1004 -> focusReporting = on
            1006 -> mouseSgr = on
            1047 -> {
                // Leaving the alternate screen clears it.
                if (!on && isAlternateScreen) clearScreen(alternate)
                switchScreen(toAlternate = on, clear = false)
            }
            1048 -> if (on) saveCursor() else restoreCursor()
            1049 -> when {
                on && !isAlternateScreen -> { saveCursor(); switchScreen(true, clear = true) }
                !on && isAlternateScreen -> { switchScreen(false, clear = false); restoreCursor() }
            }
            2004 -> bracketedPaste = on
            2026 -> synchronizedOutput = on
            else -> {}
        }
    }

    /** Enables or disables one mouse mode, leaving another active one enabled. */
    private fun setMouseTracking(mode: MouseTracking, on: Boolean) {
        mouseTracking = when {
            on -> mode
            mouseTracking == mode -> MouseTracking.NONE
            else -> return
        }
    }

    /** Reports whether a DECSET mode is supported and currently enabled. */
    private fun privateModeValue(mode: Int): Int = when (mode) {
        1 -> applicationCursorKeys.modeValue()
        5 -> reverseVideo.modeValue()
        6 -> originMode.modeValue()
        7 -> autoWrap.modeValue()
        9 -> (mouseTracking == MouseTracking.X10).modeValue()
        12 -> cursorBlinks.modeValue()
        25 -> cursorVisible.modeValue()
        47, 1047, 1049 -> isAlternateScreen.modeValue()
        66 -> applicationKeypad.modeValue()
        1000 -> (mouseTracking == MouseTracking.NORMAL).modeValue()
        1002 -> (mouseTracking == MouseTracking.BUTTON_EVENT).modeValue()
        1003 -> (mouseTracking == MouseTracking.ANY_EVENT).modeValue()
        1004 -> focusReporting.modeValue()
        1006 -> mouseSgr.modeValue()
        2004 -> bracketedPaste.modeValue()
        2026 -> synchronizedOutput.modeValue()
        else -> 0
    }

    /** Reports whether an ANSI/SCP mode is supported and currently enabled. */
    private fun ansiModeValue(mode: Int): Int = when (mode) {
        4 -> insertMode.modeValue()
        20 -> newLineMode.modeValue()
        else -> 0
    }

    private fun switchScreen(toAlternate: Boolean, clear: Boolean) {
        val target = if (toAlternate) alternate else main
        if (target === screen) return
        screen = target
        if (clear) clearScreen(alternate)
        pendingWrap = false
    }

    private fun clearScreen(buffer: ScreenBuffer) {
        val fill = blank()
        for (row in 0 until rows) buffer.line(row).clear(fill)
    }

    // Save / restore and reset ---------------------------------------------------------------

    private fun saveCursor() {
        val saved = if (isAlternateScreen) savedAlternate else savedMain
        saved.saved = true
        saved.row = cursorRow
        saved.col = cursorCol
        saved.pendingWrap = pendingWrap
        saved.foreground = foreground
        saved.background = background
        saved.attributes = attributes
        saved.originMode = originMode
        charsets.copyInto(saved.charsets)
        saved.shiftOut = shiftOut
    }

    private fun restoreCursor() {
        val saved = if (isAlternateScreen) savedAlternate else savedMain
        if (!saved.saved) {
            // With nothing saved, home the cursor and reset rendition.
            originMode = false
            resetRendition()
            moveTo(0, 0)
            return
        }
        cursorRow = saved.row.coerceIn(0, rows - 1)
        cursorCol = saved.col.coerceIn(0, columns - 1)
        pendingWrap = saved.pendingWrap && cursorCol == columns - 1
        foreground = saved.foreground
        background = saved.background
        attributes = saved.attributes
        style = CellStyle.encode(foreground, background, attributes)
        originMode = saved.originMode
        saved.charsets.copyInto(charsets)
        shiftOut = saved.shiftOut
    }

    private fun alignmentTest() {
        for (row in 0 until rows) {
            val line = screen.line(row)
            for (col in 0 until columns) line.write(col, 'E'.code, 1, CellStyle.NORMAL)
        }
        marginTop = 0
        marginBottom = rows - 1
        moveTo(0, 0)
    }

    private fun resetRendition() {
        foreground = TerminalPalette.FOREGROUND
        background = TerminalPalette.BACKGROUND
        attributes = 0
        style = CellStyle.NORMAL
    }

    private fun selectGraphicRendition() {
        if (paramCount == 0) {
            resetRendition()
            return
        }
        var i = 0
        while (i < paramCount) {
            val p = params[i].coerceAtLeast(0)
            var next = i + 1
            when (p) {
                0 -> resetRendition()
                1 -> attributes = attributes or CellStyle.BOLD
                2 -> attributes = attributes or CellStyle.DIM
                3 -> attributes = attributes or CellStyle.ITALIC
                4 -> {
                    attributes = if (next < paramCount && subParam[next] && params[next] == 0) {
                        attributes and CellStyle.UNDERLINE.inv()
                    } else {
                        attributes or CellStyle.UNDERLINE
                    }
                }
                5, 6 -> attributes = attributes or CellStyle.BLINK
                7 -> attributes = attributes or CellStyle.INVERSE
                8 -> attributes = attributes or CellStyle.INVISIBLE
                9 -> attributes = attributes or CellStyle.STRIKETHROUGH
                21 -> attributes = attributes or CellStyle.UNDERLINE
                22 -> attributes = attributes and (CellStyle.BOLD or CellStyle.DIM).inv()
                23 -> attributes = attributes and CellStyle.ITALIC.inv()
                24 -> attributes = attributes and CellStyle.UNDERLINE.inv()
                25 -> attributes = attributes and CellStyle.BLINK.inv()
                27 -> attributes = attributes and CellStyle.INVERSE.inv()
                28 -> attributes = attributes and CellStyle.INVISIBLE.inv()
                29 -> attributes = attributes and CellStyle.STRIKETHROUGH.inv()
                in 30..37 -> foreground = p - 30
                38 -> {
                    extendedColor(i)?.let { foreground = it }
                    next = colorEnd
                }
                39 -> foreground = TerminalPalette.FOREGROUND
                in 40..47 -> background = p - 40
                48 -> {
                    extendedColor(i)?.let { background = it }
                    next = colorEnd
                }
                49 -> background = TerminalPalette.BACKGROUND
                // 58 sets the underline color; it is parsed but not rendered.
                58 -> {
                    extendedColor(i)
                    next = colorEnd
                }
                in 90..97 -> foreground = p - 90 + 8
                in 100..107 -> background = p - 100 + 8
            }
            i = next
            while (i < paramCount && subParam[i]) i++
        }
        style = CellStyle.encode(foreground, background, attributes)
    }

    /** Index just past the last parameter/subparameter consumed by the extended color. */
    private var colorEnd = 0

    /**
     * Parses an extended color starting at the `38`, `48` or `58` parameter, with either
     * colon subparameters (`38:5:N`, `38:2::R:G:B`) or semicolon (`38;5;N`, `38;2;R;G;B`).
     */
    private fun extendedColor(index: Int): Int? {
        val head = index + 1
        if (head < paramCount && subParam[head]) {
            // Colon form: the whole color is one contiguous parameter group.
            var end = head
            while (end < paramCount && subParam[end]) end++
            colorEnd = end
            val values = end - head          // the selector and the values after it
            return when (params[head]) {
                5 -> if (values >= 2 && params[index + 2] in 0..255) params[index + 2] else null
                2 -> {
                    // Either form 38:2:R:G:B (3 values) or 38:2:<colorspace>:R:G:B (4).
                    if (values < 4) null else rgb(params[end - 3], params[end - 2], params[end - 1])
                }
                else -> null
            }
        }
        // Semicolon form: values are separate parameters after the selector.
        return when (param(head, -1)) {
            5 -> {
                colorEnd = (index + 3).coerceAtMost(paramCount)
                param(index + 2, -1).takeIf { it in 0..255 }
            }
            2 -> {
                colorEnd = (index + 5).coerceAtMost(paramCount)
                if (index + 4 < paramCount) {
                    rgb(param(index + 2, 0), param(index + 3, 0), param(index + 4, 0))
                } else {
                    null
                }
            }
            else -> {
                colorEnd = (index + 2).coerceAtMost(paramCount)
                null
            }
        }
    }

    private fun rgb(r: Int, g: Int, b: Int): Int = CellStyle.RGB or
        (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** Re-encodes the current rendition as SGR parameters for DECRQSS replies. */
    private fun renditionString(): String {
        val out = mutableListOf("0")
        if (attributes and CellStyle.BOLD != 0) out += "1"
        if (attributes and CellStyle.DIM != 0) out += "2"
        if (attributes and CellStyle.ITALIC != 0) out += "3"
        if (attributes and CellStyle.UNDERLINE != 0) out += "4"
        if (attributes and CellStyle.BLINK != 0) out += "5"
        if (attributes and CellStyle.INVERSE != 0) out += "7"
        if (attributes and CellStyle.INVISIBLE != 0) out += "8"
        if (attributes and CellStyle.STRIKETHROUGH != 0) out += "9"
        colorString(foreground, base = 30, bright = 90, extended = 38, default = TerminalPalette.FOREGROUND)
            ?.let { out += it }
        colorString(background, base = 40, bright = 100, extended = 48, default = TerminalPalette.BACKGROUND)
            ?.let { out += it }
        return out.joinToString(";")
    }

    /** One color as SGR parameters, or null when it is the terminal default. */
    private fun colorString(color: Int, base: Int, bright: Int, extended: Int, default: Int): String? = when {
        color == default -> null
        color and CellStyle.RGB != 0 -> "${extended};2" +
            ";${(color ushr 16) and 0xFF};${(color ushr 8) and 0xFF};${color and 0xFF}"
        color < 8 -> "${base + color}"
        color < 16 -> "${bright + color - 8}"
        else -> "$extended;5;$color"
    }

    // OSC ----------------------------------------------------------------------------------

    private fun operatingSystemCommand(text: String, terminator: String) {
        val separator = text.indexOf(';')
        val codeText = if (separator < 0) text else text.substring(0, separator)
        val code = codeText.toIntOrNull() ?: return
        val argument = if (separator < 0) "" else text.substring(separator + 1)
        when (code) {
            0, 2 -> {
                title = argument
                host.onTitleChanged(argument)
            }
            4 -> {
                val parts = argument.split(';')
                var i = 0
                while (i + 1 < parts.size) {
                    val index = parts[i].toIntOrNull()
                    if (index != null && index in 0..255) {
                        colorRequest(index, parts[i + 1], prefix = "4;$index;", terminator)
                    }
                    i += 2
                }
            }
            7 -> reportedDirectory = directoryOf(argument)
            10, 11, 12 ->
                for ((offset, spec) in argument.split(';').withIndex()) {
                    val slot = code + offset
                    if (slot <= 12) colorRequest(TerminalPalette.FOREGROUND + (slot - 10), spec, prefix = "$slot;", terminator)
                }
            104 -> {
                if (argument.isEmpty()) for (i in 0..255) palette.reset(i)
                else for (spec in argument.split(';')) spec.toIntOrNull()?.let { palette.reset(it) }
            }
            110 -> palette.reset(TerminalPalette.FOREGROUND)
            111 -> palette.reset(TerminalPalette.BACKGROUND)
            112 -> palette.reset(TerminalPalette.CURSOR)
            52 -> clipboard(argument)
            633 -> shellIntegration(argument)
            else -> {}
        }
    }

    /**
     * OSC 633 shell integration. Every sequence is forwarded to the host; while
     * parsing, the start of one command's output is tracked so the host can also
     * receive that command's output as text.
     */
    private fun shellIntegration(argument: String) {
        val kind = argument.substringBefore(';')
        var captured: String? = null
        when {
            kind == "C" -> {
                commandOutputLine = scrolledTotal + cursorRow
                commandOutputCol = cursorCol
            }
            kind == "D" && commandOutputLine >= 0 -> {
                val endLine = scrolledTotal + cursorRow
                captured = if (endLine > commandOutputLine ||
                    (endLine == commandOutputLine && cursorCol > commandOutputCol)
                ) {
                    textBetweenLines(
                        commandOutputLine, commandOutputCol, endLine,
                        (cursorCol - 1).coerceAtLeast(0),
                    )
                } else {
                    // The end lies at or before the start; there is no output.
                    ""
                }
                commandOutputLine = -1
            }
        }
        host.onShellIntegration(argument, captured)
    }

    /** Answers a dynamic-color request, or applies the requested color. */
    private fun colorRequest(index: Int, spec: String, prefix: String, terminator: String) {
        if (spec == "?") {
            val rgb = palette.colors[index]
            fun channel(shift: Int): String = hex16((rgb ushr shift) and 0xFF)
            host.reply("\u001B]" + prefix + "rgb:${channel(16)}/${channel(8)}/${channel(0)}$terminator")
        } else {
            parseColor(spec)?.let { palette.colors[index] = it }
        }
    }

    /** Scales an 8-bit channel to the four hex digits xterm reports. */
    private fun hex16(channel: Int): String = (channel * 0x101).toString(16).padStart(4, '0')

    private fun clipboard(argument: String) {
        val data = argument.substringAfter(';', "")
        // A '?' query asks for the contents of the host clipboard, which is never disclosed.
        if (data.isEmpty() || data == "?") return
        val decoded = try {
            Base64.getMimeDecoder().decode(data).toString(Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            return
        }
        host.onClipboard(decoded)
    }

    /** Runs when a string is terminated for a saved DCS request. */
    private fun deviceControlString(data: String) {
        if (intermediate != '$'.code) {
            if (intermediate == '+'.code) host.reply("\u001BP0+r\u001B\\")
            return
        }
        val response = when (data) {
            "r" -> "${marginTop + 1};${marginBottom + 1}" + "r"
            "m" -> renditionString() + "m"
            " q" -> "${cursorStyleParameter()}" + " q"
            "\"p" -> "65;1\"p"
            "\"q" -> "0\"q"
            else -> null
        }
        host.reply(if (response != null) "\u001BP1\$r" + response + "\u001B\\" else "\u001BP0\$r\u001B\\")
    }

    private fun cursorStyleParameter(): Int {
        val base = when (cursorShape) {
            CursorShape.BLOCK -> 1
            CursorShape.UNDERLINE -> 3
            CursorShape.BAR -> 5
        }
        return if (cursorBlinks) base else base + 1
    }

    /** RIS: full reset to power-on state. */
    fun reset() {
        main.clearAll(CellStyle.NORMAL)
        alternate.clearAll(CellStyle.NORMAL)
        screen = main
        cursorRow = 0
        cursorCol = 0
        pendingWrap = false
        resetRendition()
        marginTop = 0
        marginBottom = rows - 1
        applicationCursorKeys = false
        applicationKeypad = false
        autoWrap = true
        originMode = false
        insertMode = false
        newLineMode = false
        cursorVisible = true
        reverseVideo = false
        bracketedPaste = false
        mouseTracking = MouseTracking.NONE
        mouseSgr = false
        focusReporting = false
        synchronizedOutput = false
        cursorShape = CursorShape.BLOCK
        cursorBlinks = false
        charsets.fill(CHARSET_ASCII)
        shiftOut = false
        resetTabStops()
        savedMain.saved = false
        savedAlternate.saved = false
        lastPrinted = -1
        palette.reset()
        title = ""
    }

    /** DECSTR: soft reset of modes, charsets and rendition without erasing the screen. */
    private fun softReset() {
        cursorVisible = true
        insertMode = false
        originMode = false
        autoWrap = true
        applicationKeypad = false
        applicationCursorKeys = false
        marginTop = 0
        marginBottom = rows - 1
        charsets.fill(CHARSET_ASCII)
        shiftOut = false
        resetRendition()
        savedMain.saved = false
        savedAlternate.saved = false
    }

    // Resize ------------------------------------------------------------------------------------

    /** Resizes both buffers, carrying the cursors along, and resets the scrolling region. */
    fun resize(newColumns: Int, newRows: Int) {
        val cols = newColumns.coerceAtLeast(MIN_COLUMNS)
        val lines = newRows.coerceAtLeast(1)
        if (cols == columns && lines == rows) return
        if (isAlternateScreen) {
            val savedCursor = Position(savedMain.row, savedMain.col)
            main.resize(cols, lines, savedCursor, CellStyle.NORMAL, reflow = true)
            savedMain.row = savedCursor.row
            savedMain.col = savedCursor.col
            val activeCursor = Position(cursorRow, cursorCol)
            alternate.resize(cols, lines, activeCursor, CellStyle.NORMAL, reflow = false)
            cursorRow = activeCursor.row
            cursorCol = activeCursor.col
        } else {
            val activeCursor = Position(cursorRow, cursorCol)
            main.resize(cols, lines, activeCursor, CellStyle.NORMAL, reflow = true)
            cursorRow = activeCursor.row
            cursorCol = activeCursor.col
            alternate.resize(cols, lines, Position(0, 0), CellStyle.NORMAL, reflow = false)
        }
        val previousColumns = columns
        columns = cols
        rows = lines
        marginTop = 0
        marginBottom = lines - 1
        pendingWrap = false
        tabStops = tabStops.copyOf(cols).also { stops ->
            for (col in previousColumns until cols) stops[col] = col % 8 == 0
        }
        layoutGeneration++
    }

    // Text extraction -----------------------------------------------------------------------------

    /** Lines that have scrolled off the top since start; for absolute row keys. */
    val scrolledTotal: Long get() = screen.scrolledTotal

    /** Scrollback lines currently held on the active buffer. */
    val history: Int get() = screen.history

    /** Text between two positions, joining soft-wrapped rows and trimming trailing spaces. */
    fun text(startRow: Int, startCol: Int, endRow: Int, endCol: Int): String {
        val out = StringBuilder()
        val first = startRow.coerceAtLeast(-history)
        val last = endRow.coerceAtMost(rows - 1)
        for (row in first..last) {
            val line = screen.line(row)
            val from = if (row == startRow) startCol else 0
            val to = if (row == endRow) endCol + 1 else columns
            line.appendText(from, to, out)
            if (row < last && (!line.wrapped || to < columns)) {
                trimEnd(out)
                out.append('\n')
            }
        }
        trimEnd(out)
        return out.toString()
    }

    /**
     * Text between two content lines (scrolledTotal coords). Resolves the lines
     * against the current layout and delegates to [text]. The result is empty when
     * the end line has scrolled out of history; a start line that has scrolled out
     * is replaced by the oldest line, read from its first column.
     */
    fun textBetweenLines(
        startLine: Long,
        startCol: Int,
        endLine: Long,
        endCol: Int,
    ): String {
        val startRow = (startLine - scrolledTotal).coerceIn(-history.toLong() - 1, rows.toLong())
        val endRow = (endLine - scrolledTotal).coerceIn(-history.toLong() - 1, rows.toLong())
        if (endRow < -history) return ""
        val clampedStart = startRow < -history
        return text(
            startRow.toInt(),
            if (clampedStart) 0 else startCol,
            endRow.toInt(),
            endCol,
        )
    }

    private fun trimEnd(out: StringBuilder) {
        var end = out.length
        while (end > 0 && out[end - 1] == ' ') end--
        out.setLength(end)
    }

    // Input encoding ---------------------------------------------------------------------------------

    /**
     * Encodes pasted text: line breaks become carriage returns (Enter), and the text is
     * further encoded when bracketed paste mode is active.
     */
    fun pasteText(text: String): String {
        val encoded = text.replace("\r\n", "\r").replace('\n', '\r')
        return if (bracketedPaste) "\u001B[200~" + encoded.replace("\u001B[201~", "") + "\u001B[201~" else encoded
    }

    /** Lifecycle of a mouse event, independent of button and modifiers. */
    enum class MouseAction { PRESS, RELEASE, MOTION }

    /**
     * Encodes a mouse event for the application, or null when the current mode does not
     * request this event. Encoding honors 1006 (SGR); otherwise the legacy byte form is
     * used, which reports a release without its button and cannot encode coordinates
     * beyond 223.
     *
     * [button] is the base button plus wheel bits (`+64`); motion adds `32` here.
     * [shift], [alt] and [ctrl] add the modifier bits (not in X10 mode).
     */
    fun mouseReport(
        button: Int,
        col: Int,
        row: Int,
        action: MouseAction,
        shift: Boolean = false,
        alt: Boolean = false,
        ctrl: Boolean = false,
    ): ByteArray? {
        if (mouseTracking == MouseTracking.NONE) return null
        if (action == MouseAction.MOTION &&
            mouseTracking != MouseTracking.BUTTON_EVENT && mouseTracking != MouseTracking.ANY_EVENT
        ) return null
        if (mouseTracking == MouseTracking.X10 && (action != MouseAction.PRESS || button >= 64)) {
            return null
        }

        var code = button
        if (mouseTracking != MouseTracking.X10) {
            if (shift) code += 4
            if (alt) code += 8
            if (ctrl) code += 16
        }
        if (action == MouseAction.MOTION) code += 32

        val c = col.coerceIn(0, columns - 1) + 1
        val r = row.coerceIn(0, rows - 1) + 1
        if (mouseSgr) {
            val final = if (action == MouseAction.RELEASE) 'm' else 'M'
            return ("\u001B[<" + code + ";" + c + ";" + r + final).toByteArray(Charsets.UTF_8)
        }
        val releaseCode = if (action == MouseAction.RELEASE) (code and 0b11100) or 0b11 else code
        if (c > 223 || r > 223) return null
        return byteArrayOf(ESC.toByte(), '['.code.toByte(), 'M'.code.toByte(),
            (releaseCode + 32).toByte(), (c + 32).toByte(), (r + 32).toByte())
    }

    fun focusReport(focused: Boolean): String? {
        if (!focusReporting) return null
        return if (focused) "\u001B[I" else "\u001B[O"
    }

    private fun Boolean.modeValue(): Int = if (this) 1 else 2

    interface Host {
        /** Answers a program-initiated query with response text. */
        fun reply(text: String)

        /** Notified when the program requests a bell. */
        fun onBell() {}

        /** Notified when the program sets the window title (OSC 0/2). */
        fun onTitleChanged(title: String) {}

        /**
         * Notified when the program writes the host clipboard through OSC 52.
         * Reporting the current clipboard is not supported.
         */
        fun onClipboard(text: String) {}

        /**
         * Notified of every OSC 633 shell-integration sequence with its raw
         * argument. For the sequence that ends a tracked command [output] carries
         * that command's output as text; otherwise it is null.
         */
        fun onShellIntegration(sequence: String, output: String?) {}
    }

    enum class MouseTracking { NONE, X10, NORMAL, BUTTON_EVENT, ANY_EVENT }

    /** Cursor shape selected through DECSCUSR. */
    enum class CursorShape { BLOCK, UNDERLINE, BAR }

    companion object {
        private const val PRIMARY_DEVICE_ATTRIBUTES = "\u001B[?62;22c"
        private const val SECONDARY_DEVICE_ATTRIBUTES = "\u001B[>1;10;0c"

        private const val ESC = 0x1B
        private const val BEL = 0x07
        private const val CAN = 0x18
        private const val SUB = 0x1A
        private const val DEL = 0x7F
        private const val REPLACEMENT = 0xFFFD

        private const val GROUND = 0
        private const val ESCAPE = 1
        private const val ESCAPE_INTERMEDIATE = 2
        private const val CSI_ENTRY = 3
        private const val CSI_PARAM = 4
        private const val CSI_INTERMEDIATE = 5
        private const val CSI_IGNORE = 6
        private const val DCS_ENTRY = 7
        private const val DCS_PARAM = 8
        private const val DCS_INTERMEDIATE = 9
        private const val DCS_PASSTHROUGH = 10
        private const val DCS_IGNORE = 11
        private const val OSC_STRING = 12

        /** A SOS/PM/APC string: swallowed to its terminator and discarded unparsed. */
        private const val IGNORED_STRING = 13

        private const val MAX_PARAMS = 32
        private const val MAX_PARAM_VALUE = 65535
        private const val MAX_REPEAT = 65535

        /** Caps OSC/DCS collection so an unterminated string cannot grow without bound. */
        private const val MAX_STRING = 1 shl 20

        private const val MIN_COLUMNS = 2

        private const val CHARSET_ASCII = 0
        private const val CHARSET_DEC_GRAPHICS = 1
        private const val CHARSET_UK = 2

        private const val BEL_TERMINATOR = "\u0007"
        private const val ST = "\u001B\\"

        /** DEC special graphics for 0x5F..0x7E. */
        private val DEC_GRAPHICS = intArrayOf(
            0x00A0, 0x25C6, 0x2592, 0x2409, 0x240C, 0x240D, 0x240A, 0x00B0,
            0x00B1, 0x2424, 0x240B, 0x2518, 0x2510, 0x250C, 0x2514, 0x253C,
            0x23BA, 0x23BB, 0x2500, 0x23BC, 0x23BD, 0x251C, 0x2524, 0x2534,
            0x252C, 0x2502, 0x2264, 0x2265, 0x03C0, 0x2260, 0x00A3, 0x00B7,
        )

        /** Reduces a file URI to its path, or null for anything else. */
        private fun directoryOf(value: String): String? {
            if (!value.startsWith("file://")) return null
            val withoutScheme = value.removePrefix("file://")
            val pathStart = withoutScheme.indexOf('/')
            if (pathStart < 0) return null
            val path = withoutScheme.substring(pathStart)
            return try {
                URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
            } catch (_: IllegalArgumentException) {
                path
            }
        }

        /** Parses an xterm color specification, or null when it is malformed. */
        internal fun parseColor(spec: String): Int? {
            if (spec.startsWith("rgb:")) {
                val parts = spec.substring(4).split('/')
                if (parts.size != 3) return null
                val channels = IntArray(3)
                for (i in 0..2) {
                    val hex = parts[i]
                    if (hex.isEmpty() || hex.length > 4) return null
                    val value = hex.toIntOrNull(16) ?: return null
                    val max = (1 shl (hex.length * 4)) - 1
                    channels[i] = value * 255 / max
                }
                return TerminalPalette.rgb(channels[0], channels[1], channels[2])
            }
            if (spec.startsWith("#")) {
                val hex = spec.substring(1)
                if (hex.isEmpty() || hex.length % 3 != 0 || hex.length > 12) return null
                val width = hex.length / 3
                val channels = IntArray(3)
                for (i in 0..2) {
                    val channel = hex.substring(i * width, (i + 1) * width)
                    val value = channel.toIntOrNull(16) ?: return null
                    val bits = width * 4
                    channels[i] = if (width <= 2) value shl (8 - bits) else value shr (bits - 8)
                }
                return TerminalPalette.rgb(channels[0], channels[1], channels[2])
            }
            return null
        }
    }
}
