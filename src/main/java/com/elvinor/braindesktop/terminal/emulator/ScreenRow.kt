/*
 * Stores one terminal row as parallel arrays of code points and styles, with an optional per-cell
 * array of combining marks. Every edit method keeps the wide-pair rule: a head cell is followed by
 * a WIDE_TAIL cell, and any pair an edit cuts in half has its surviving half zeroed. All blanking
 * goes through fill, so code points, styles and marks are cleared together. appendText reads the
 * row back as text for selection. resize swaps in new arrays, so a reference to codePoints or
 * styles taken before it no longer reflects the row.
 */
package com.elvinor.braindesktop.terminal.emulator

import java.util.Arrays

/**
 * One row of the screen or scrollback. Each cell has a code point and a style; wide characters occupy two
 * cells, the second holding [WIDE_TAIL]. Styles start uniform.
 */
class ScreenRow(columns: Int, initialStyle: Long) {
    /**
     * Zero marks a blank cell, and the array starts all zero, so a new row is blank.
     */
    var codePoints = IntArray(columns)
        private set
    var styles = LongArray(columns) { initialStyle }
        private set
    /** Combining marks (e.g. U+0301 after "e") by cell; null until one is appended. Capped so a malformed or
     *  hostile stream can't grow a cell's string without bound. */
    var combining: Array<String?>? = null
        private set
    /** Whether this row ends with a soft wrap into the next one. */
    var wrapped = false

    val columns get() = codePoints.size

    /** Number of cells up to and including the last non-blank one — what is worth copying on selection. */
    val length: Int
        get() {
            var n = codePoints.size
            // Only zero counts as blank, so a WIDE_TAIL cell (-1) is counted and the style is
            // ignored; for example, [65, 66, 0, 0] gives 2.
            while (n > 0 && codePoints[n - 1] == 0) n--
            return n
        }

    /**
     * True when col is the head of a wide pair; always false for the last column, because no tail
     * can follow it.
     */
    fun isWide(col: Int) = col + 1 < codePoints.size && codePoints[col + 1] == WIDE_TAIL

    /** Write one character. [width] is 1 or 2. */
    fun write(col: Int, codePoint: Int, width: Int, style: Long) {
        // Breaking a wide char in half blanks its neighbour, marks too, instead of leaving a ghost
        // half-cell.
        if (codePoints[col] == WIDE_TAIL && col > 0) { codePoints[col - 1] = 0; combining?.set(col - 1, null) }
        // Writing over a wide head orphans its tail at col + width; for example, a narrow write at
        // col 3 over a head at 3 zeroes the tail at 4.
        if (col + width < codePoints.size && codePoints[col + width] == WIDE_TAIL) codePoints[col + width] = 0
        // col must lie in 0 until columns; any other value throws an index exception.
        codePoints[col] = codePoint
        styles[col] = style
        // Overwriting a cell drops the marks attached to the character that was there.
        combining?.set(col, null)
        // A wide character written in the last column gets no tail cell, because there is no room
        // for one.
        if (width == 2 && col + 1 < codePoints.size) {
            codePoints[col + 1] = WIDE_TAIL
            styles[col + 1] = style
            combining?.set(col + 1, null)
        }
    }

    fun addCombining(col: Int, codePoint: Int) {
        // The marks array is created on first use with the current width, and resize keeps it the
        // same length.
        val marks = combining ?: arrayOfNulls<String>(codePoints.size).also { combining = it }
        val current = marks[col] ?: ""
        // The cap counts UTF-16 chars and is checked before appending, so a mark taking two chars
        // can bring a cell from 15 to 17 chars.
        if (current.length < MAX_COMBINING) marks[col] = current + String(Character.toChars(codePoint))
    }

    /** Clear [from, to), repairing any wide char the boundaries cut through. */
    fun erase(from: Int, to: Int, style: Long) {
        val f = from.coerceAtLeast(0)
        val t = to.coerceAtMost(codePoints.size)
        // Clamped bounds that meet or cross mean there is nothing to clear, as with erase(5, 5) or
        // a range lying wholly past the end.
        if (f >= t) return
        if (codePoints[f] == WIDE_TAIL && f > 0) codePoints[f - 1] = 0
        if (t < codePoints.size && codePoints[t] == WIDE_TAIL) codePoints[t] = 0
        // Unlike clear, erase leaves wrapped unchanged.
        fill(f, t, style)
    }

    fun clear(style: Long) {
        fill(0, codePoints.size, style)
        // A cleared row no longer continues into the next one.
        wrapped = false
    }

    private fun fill(from: Int, to: Int, style: Long) {
        Arrays.fill(codePoints, from, to, 0)
        Arrays.fill(styles, from, to, style)
        combining?.let { Arrays.fill(it, from, to, null) }
    }

    /** Insert [count] fresh cells at [col], pushing the rest right. Cells shifted off the end are lost.
     *  Never leaves a wide char half-inside, or a wide head whose tail was pushed off the end. */
    fun insert(col: Int, count: Int, style: Long) {
        val columns = codePoints.size
        if (col >= columns) return
        // count is clamped to the room left; for example, inserting 10 at col 75 of 80 copies
        // nothing and blanks cols 75 to 79.
        val n = count.coerceAtMost(columns - col)
        // Inserting inside a wide char splits it, so both halves are blanked.
        if (codePoints[col] == WIDE_TAIL && col > 0) {
            codePoints[col - 1] = 0
            codePoints[col] = 0
        }
        // Pairs that move wholly to the right keep their head and tail adjacent; a pair cut at the
        // right edge is handled after the fill.
        System.arraycopy(codePoints, col, codePoints, col + n, columns - col - n)
        System.arraycopy(styles, col, styles, col + n, columns - col - n)
        combining?.let { System.arraycopy(it, col, it, col + n, columns - col - n) }
        fill(col, col + n, style)
        // A character that CharWidth.of reports as width 2 and that now sits in the last column
        // has lost its tail off the end, so it is blanked.
        if (CharWidth.of(codePoints[columns - 1]) == 2) codePoints[columns - 1] = 0
    }

    /** Delete [count] cells at [col], blank-filling from the right. */
    fun delete(col: Int, count: Int, style: Long) {
        val columns = codePoints.size
        if (col >= columns) return
        val n = count.coerceAtMost(columns - col)
        if (codePoints[col] == WIDE_TAIL && col > 0) codePoints[col - 1] = 0
        // The cell just past the deleted range slides to col; if it is a tail, its head was
        // deleted, so it is zeroed.
        if (col + n < columns && codePoints[col + n] == WIDE_TAIL) codePoints[col + n] = 0
        System.arraycopy(codePoints, col + n, codePoints, col, columns - col - n)
        System.arraycopy(styles, col + n, styles, col, columns - col - n)
        combining?.let { System.arraycopy(it, col + n, it, col, columns - col - n) }
        // The n cells vacated at the right edge take the given style; for example, deleting 2 at
        // col 3 of 10 blanks cols 8 and 9.
        fill(columns - n, columns, style)
    }

    /** Replace the cell store with one of the new width, blanking a wide char cut at the new edge.
     *  Columns added to a wider row get [style]. */
    fun resize(columns: Int, style: Long) {
        if (columns == codePoints.size) return
        val oldCols = codePoints.size
        // When shrinking, a head at the new last column would keep no tail, so it is blanked; the
        // columns > 0 check keeps the index columns - 1 valid.
        if (columns < oldCols && columns > 0 && codePoints[columns] == WIDE_TAIL) codePoints[columns - 1] = 0
        // copyOf pads new cells with 0, and new mark slots with null, so added columns start
        // blank; wrapped is left as is.
        codePoints = codePoints.copyOf(columns)
        styles = styles.copyOf(columns)
        combining = combining?.copyOf(columns)
        if (columns > oldCols) Arrays.fill(styles, oldCols, columns, style)
    }

    /** Characters of cells [from, to), blank cells as spaces. A soft-wrapped row's final blank cell is its
     *  wrap marker and is skipped so a selection that spans it gets no spurious space. */
    fun appendText(from: Int, to: Int, out: StringBuilder) {
        val t = to.coerceAtMost(codePoints.size)
        for (col in from.coerceAtLeast(0) until t) {
            val c = codePoints[col]
            // A wide tail was already emitted from its head cell; the wrap marker is not a real column.
            if (c != WIDE_TAIL && !(c == 0 && wrapped && col == codePoints.size - 1)) {
                // Blank cells become spaces so gaps inside a line keep their column alignment.
                if (c == 0) out.append(' ') else out.appendCodePoint(c)
            }
            // Marks are appended after the cell whether or not the cell's own character was
            // emitted.
            combining?.get(col)?.let(out::append)
        }
    }

    companion object {
        /**
         * -1 cannot collide with a real code point, which is never negative, or with the blank
         * value 0.
         */
        const val WIDE_TAIL = -1
        private const val MAX_COMBINING = 16
    }
}
