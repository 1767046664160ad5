/*
 * Holds grid rows and scrollback in one ring of ScreenRow slots. Logical rows map to slots through
 * first and history, so scrolling into history moves those two counters instead of copying rows.
 * Rows are created lazily by line. resize rebuilds the ring from a list of rows, either truncated,
 * copied, or rewrapped to a new width via rewrap and LineBuilder. The cursor Position is updated
 * in place to the matching row and column.
 */
package com.elvinor.braindesktop.terminal.emulator

/**
 * The screen grid plus the scrollback above it.
 *
 * The history is a ring buffer, so scrolling past the history limit overwrites the oldest
 * line without copying anything.
 *
 * Rows are indexed logically: row 0 is the top of the grid, negative rows are history,
 * newest history line is -1.
 */
class ScreenBuffer(columns: Int, rows: Int, private val maxHistory: Int) {
    /**
     * One slot per grid row plus one per allowed history line; resize reallocates it for the new
     * row count.
     */
    private var ring = arrayOfNulls<ScreenRow>(rows + maxHistory)

    /** Ring index of the oldest history line. */
    private var first = 0
    /** How many history lines are actually present. */
    var history = 0; private set
    /** How many lines have scrolled off the top of the grid. */
    var scrolledTotal = 0L; private set

    var columns = columns; private set
    var rows = rows; private set

    /**
     * Wraps only once, which holds because first + history + row stays below twice the ring size.
     * For example, with a ring of 30, first 5, history 6 and row 20, the index is 31 and the slot
     * is 1.
     */
    private fun slot(row: Int): Int {
        val index = first + history + row
        return if (index >= ring.size) index - ring.size else index
    }

    /**
     * Empty slots are filled on first access with a NORMAL-styled row of the current width.
     */
    fun line(row: Int): ScreenRow {
        val index = slot(row)
        return ring[index] ?: ScreenRow(columns, CellStyle.NORMAL).also { ring[index] = it }
    }

    private fun setLine(row: Int, line: ScreenRow) {
        ring[slot(row)] = line
    }

    /**
     * When a full-screen scroll saves history, the counters shift so the old top row becomes
     * history line -1 with nothing copied. Once history is at maxHistory, first advances, wrapping
     * to 0, so the oldest line's slot is reused.
     */
    fun scrollUp(top: Int, bottom: Int, fill: Long, saveHistory: Boolean) {
        if (saveHistory && top == 0 && maxHistory > 0) {
            if (history < maxHistory) history++ else if (first + 1 == ring.size) first = 0 else first++
            scrolledTotal++
            val recycled = line(rows - 1)
            // After the shift, this slot may still hold an older row of a different width, so it
            // is resized before being cleared.
            recycled.resize(columns, fill)
            recycled.clear(fill)
            // Shifting every logical row up also moved the rows below the scroll region; this puts
            // them back one row lower, so only top to bottom scrolls.
            for (row in rows - 1 downTo bottom + 1) setLine(row, line(row - 1))
            setLine(bottom, recycled)
        } else {
            // A region scroll with no history: the top row object is rotated to bottom and
            // cleared, so no row is allocated.
            val cleared = line(top)
            for (row in top until bottom) setLine(row, line(row + 1))
            cleared.clear(fill)
            setLine(bottom, cleared)
        }
    }

    /**
     * The mirror of the region scroll: the bottom row is rotated to top and cleared.
     */
    fun scrollDown(top: Int, bottom: Int, fill: Long) {
        val cleared = line(bottom)
        for (row in bottom downTo top + 1) setLine(row, line(row - 1))
        cleared.clear(fill)
        setLine(top, cleared)
    }

    fun clearHistory() {
        // The slot holding grid row 0 becomes the start of the ring, so the grid stays in place
        // while history reads as empty.
        first = slot(0)
        history = 0
    }

    fun clearAll(fill: Long) {
        clearHistory()
        for (row in 0 until rows) line(row).clear(fill)
    }

    // region Resizing

    private fun lastUsedRow(): Int {
        // Only slots that already exist are checked; a row counts as used if it holds content or
        // continues onto the next one.
        for (row in rows - 1 downTo 0) {
            val line = ring[slot(row)] ?: continue
            if (line.wrapped || line.length > 0) return row
        }
        return -1
    }

    /**
     * Builds newLines, the rows in the new layout, plus newCursorRow, the cursor's index into that
     * list. It then keeps the last newRows rows as the grid and the lines before them as history.
     */
    fun resize(newColumns: Int, newRows: Int, cursor: Position, fill: Long, reflow: Boolean) {
        val newLines = mutableListOf<ScreenRow>()
        val newCursorRow: Int
        if (!reflow) {
            // Without reflow, history is dropped and rows below the new height are discarded.
            for (row in 0 until minOf(rows, newRows)) {
                val line = line(row)
                line.resize(newColumns, fill)
                newLines.add(line)
            }
            newCursorRow = cursor.row.coerceIn(0, newRows - 1)
        } else if (newColumns != columns) {
            newCursorRow = rewrap(newColumns, cursor, fill, newLines)
        } else {
            // Same width: every row from the oldest history line down to the last used row or the
            // cursor row is kept as is, so the cursor's index is history + cursor.row.
            for (row in -history..maxOf(lastUsedRow(), cursor.row)) newLines.add(line(row))
            newCursorRow = history + cursor.row
        }

        // Lines that no longer fit on screen go to history, but never the cursor's own line.
        var historyTaking = (newLines.size - newRows).coerceAtLeast(0)
        // For example, 30 lines on 24 rows would push 6 into history, but with the cursor at index
        // 4 only 4 move and the screen keeps trailing blank rows.
        if (newCursorRow < historyTaking) historyTaking = newCursorRow
        // Lines beyond maxHistory are dropped from the front of newLines.
        val newHistory = minOf(historyTaking, maxHistory)

        // Old history is taken out and the lines now pushed into history are added.
        scrolledTotal = (scrolledTotal - history + historyTaking).coerceAtLeast(0)
        ring = arrayOfNulls(maxHistory + newRows)
        first = 0
        history = newHistory
        for (row in 0 until newHistory + newRows) {
            // Starting at historyTaking - newHistory skips the lines that did not fit in history;
            // slots past the end of newLines stay null and are created lazily.
            val index = historyTaking - newHistory + row
            if (index < newLines.size) ring[row] = newLines[index]
        }

        columns = newColumns
        rows = newRows
        // The cursor's index in newLines becomes a grid row by subtracting the lines that went
        // into history.
        cursor.row = newCursorRow - historyTaking
        cursor.col = cursor.col.coerceIn(0, newColumns - 1)
    }

    /**
     * Gathers each logical line, a row plus any rows its wrapped flag continues into, into one
     * LineBuilder. It then re-splits it at newColumns, appending the rows to out. It returns the
     * cursor's index in out and sets cursor.col.
     */
    private fun rewrap(newColumns: Int, cursor: Position, fill: Long, out: MutableList<ScreenRow>): Int {
        // Rows past the last one with content (or the cursor) are left out.
        val lastRow = maxOf(lastUsedRow(), cursor.row)
        val builder = LineBuilder()
        val newCursor = Position(0, 0)
        var row = -history
        while (row <= lastRow) {
            builder.reset()
            var cursorOffset = -1
            do {
                val line = line(row)
                // The cursor's offset within the logical line is its column plus the length
                // gathered so far.
                if (row == cursor.row) cursorOffset = builder.length + cursor.col
                // Only the newlines that came from wrapping collapse. When the user hits
                // return there is no wrapped flag, so explicit blank lines survive a resize.
                val continues = line.wrapped && row < lastRow
                val copyColumns = if (continues) {
                    // A continued row contributes all its cells, unless its last cell holds code
                    // point 0, in which case that cell is left out.
                    if (line.codePoints[columns - 1] != 0) columns else columns - 1
                } else {
                    line.length
                }
                builder.append(line, copyColumns)
                row++
            } while (continues)
            builder.wrapInto(newColumns, fill, out, cursorOffset, newCursor)
        }
        cursor.col = newCursor.col
        return newCursor.row
    }

    /** Scratch buffer for rewrapping one logical line at a time; reused across lines. */
    private class LineBuilder {
        /**
         * Starts with 256 cells and grows by at least doubling in ensure.
         */
        var codePoints = IntArray(256)
        var styles = LongArray(256)
        var combining: Array<String?>? = null
        var length = 0

        fun reset() {
            length = 0
            combining = null
        }

        fun append(line: ScreenRow, count: Int) {
            ensure(length + count)
            System.arraycopy(line.codePoints, 0, codePoints, length, count)
            System.arraycopy(line.styles, 0, styles, length, count)
            line.combining?.let { source ->
                val target = combining ?: arrayOfNulls<String>(codePoints.size).also { combining = it }
                System.arraycopy(source, 0, target, length, count)
            }
            length += count
        }

        private fun ensure(size: Int) {
            if (size <= codePoints.size) return
            val newSize = maxOf(size, codePoints.size * 2)
            codePoints = codePoints.copyOf(newSize)
            styles = styles.copyOf(newSize)
            combining = combining?.copyOf(newSize)
        }

        /**
         * Lays the buffered line out from column 0. A -1 code point marks the second cell of a
         * wide character: it is never written, and the pair is treated as one step of width 2, or
         * width 1 when columns is below 2.
         */
        fun wrapInto(columns: Int, fill: Long, out: MutableList<ScreenRow>, cursorOffset: Int, cursor: Position) {
            var line = ScreenRow(columns, fill)
            out.add(line)
            var col = 0
            var cursorSet = cursorOffset < 0
            var i = 0
            while (i < length) {
                val codePoint = codePoints[i]
                val isWide = i + 1 < length && codePoints[i + 1] == ScreenRow.WIDE_TAIL
                val width = if (isWide && columns >= 2) 2 else 1
                // A character that would cross the right margin starts a new row, and the row it
                // leaves is marked wrapped so a later rewrap joins them again.
                if (codePoint != ScreenRow.WIDE_TAIL && col + width > columns) {
                    line.wrapped = true
                    line = ScreenRow(columns, fill)
                    out.add(line)
                    col = 0
                }
                // The cursor lands on the cell at its offset, or on either half of a wide one.
                if (!cursorSet && (i == cursorOffset || (isWide && i + 1 == cursorOffset))) {
                    cursor.row = out.lastIndex
                    cursor.col = col
                    cursorSet = true
                }
                if (codePoint != ScreenRow.WIDE_TAIL) {
                    line.write(col, codePoint, width, styles[i])
                    combining?.get(i)?.codePoints()?.forEach { line.addCombining(col, it) }
                    col += width
                }
                i += if (isWide) 2 else 1
            }
            if (!cursorSet) {
                // The cursor sits past the end of the text; add fresh lines if it lies beyond
                // the right margin.
                var offset = col + (cursorOffset - length)
                while (offset >= columns) {
                    line.wrapped = true
                    line = ScreenRow(columns, fill)
                    out.add(line)
                    offset -= columns
                }
                cursor.row = out.lastIndex
                cursor.col = offset
            }
        }
    }

    // endregion
}
