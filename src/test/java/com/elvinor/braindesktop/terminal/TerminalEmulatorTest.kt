/*
 * The emulator's rules the terminal rests on: colours and cursor moves of escape sequences, DEC
 * line drawing, wide and combining characters, scroll-back and rewrap on resize, answers to
 * queries, and the encoding of pastes, focus and mouse reports for the modes the program set.
 */
package com.elvinor.braindesktop.terminal

import com.elvinor.braindesktop.terminal.emulator.CellStyle
import com.elvinor.braindesktop.terminal.emulator.ScreenRow
import com.elvinor.braindesktop.terminal.emulator.TerminalEmulator
import com.elvinor.braindesktop.terminal.emulator.TerminalEmulator.MouseAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the emulator on the JVM; the tests feed it bytes and read back cells, cursor
 * and replies.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalEmulatorTest {
    /**
     * Collects what the emulator sends back to the program, such as answers to queries.
     */
    private val replies = mutableListOf<String>()

    /**
     * Ten columns by five rows unless a test asks otherwise; each reply the Host gets is added to
     * the replies list.
     */
    private fun emulator(columns: Int = 10, rows: Int = 5) = TerminalEmulator(columns, rows, 100, object : TerminalEmulator.Host {
        override fun reply(text: String) {
            replies += text
        }
    })

    private fun TerminalEmulator.feed(text: String) = append(text.toByteArray())

    /**
     * One whole screen row as text; a negative row reads scroll-back, so row(-3) is the oldest of
     * three history lines.
     */
    private fun TerminalEmulator.row(row: Int) = text(row, 0, row, columns - 1)

    /** The replies the fed text brought, cleared for the next query. */
    private fun TerminalEmulator.ask(text: String): List<String> {
        replies.clear()
        feed(text)
        return replies.toList()
    }

    @Test
    fun escapeSequencesColourCellsAndMoveTheCursor() {
        val e = emulator()
        e.feed("\u001B[31mR\u001B[38;5;100mI\u001B[38;2;1;2;3mT\u001B[7;44mV\u001B[0mn")
        val styles = e.screen.line(0).styles
        // SGR 31 sets palette colour 1, and 38;5;100 sets palette colour 100.
        assertEquals(1, CellStyle.foreground(styles[0]))
        assertEquals(100, CellStyle.foreground(styles[1]))
        // 38;2;1;2;3 is direct colour, stored as the RGB flag with 0x010203.
        assertEquals(CellStyle.RGB or 0x010203, CellStyle.foreground(styles[2]))
        assertEquals(4, CellStyle.background(styles[3]))
        assertTrue(CellStyle.attributes(styles[3]) and CellStyle.INVERSE != 0)
        // SGR 0 brings the next cell back to the plain style.
        assertEquals(CellStyle.NORMAL, styles[4])

        e.feed("\u001B[4;2H\u001B[2A\u001B[3C")
        // ESC[4;2H moves to 1-based (4,2), which is 0-based (3,1); two rows up gives row 1 and
        // three columns right gives column 4.
        assertEquals(1 to 4, e.cursorRow to e.cursorCol)
        // DEC special graphics draw lines; ESC ( B returns to ASCII.
        e.feed("\u001B(0lq\u001B(Bq")
        // The text starts at column 4, so trim() takes away the leading blanks.
        assertEquals("┌─q", e.row(1).trim())
        e.feed("\u001B[2K")
        assertEquals("", e.row(1))
    }

    @Test
    fun wideCharactersTakeTwoCellsAndWrapWhole() {
        val e = emulator()
        // The combining acute joins the e in its cell, so it moves the cursor no further.
        e.feed("中e\u0301")
        val line = e.screen.line(0)
        assertEquals(listOf(0x4E2D, ScreenRow.WIDE_TAIL, 'e'.code), line.codePoints.take(3))
        // 中 takes cells 0 and 1 and e takes cell 2, so the cursor is at column 3.
        assertEquals(3, e.cursorCol)
        assertEquals("中e\u0301", e.row(0))
        // No room in the last column: the character moves whole to the next row.
        e.feed("\u001B[1;10H文")
        // Cell 9 of row 0 stays empty because the wide character would have needed cells 9 and 10.
        assertEquals(0, e.screen.line(0).codePoints[9])
        assertEquals(0x6587, e.screen.line(1).codePoints[0])
        assertEquals(2, e.cursorCol)
    }

    @Test
    fun linesScrollIntoHistoryAndRewrapOnResize() {
        val e = emulator()
        e.feed((1..8).joinToString("\r\n"))
        // Eight lines on five rows push three lines into history.
        assertEquals(3, e.history)
        assertEquals("1", e.row(-3))
        assertEquals("8", e.row(4))
        e.feed("\r\nabcdefghijkl")
        // The new line scrolls again, then twelve letters fill ten columns and "kl" wraps to row
        // 4, leaving the first ten letters on row 3.
        assertEquals("abcdefghij", e.row(3))
        e.resize(20, 5)
        // At twenty columns the wrapped line joins back into one row.
        assertEquals("abcdefghijkl", e.row(4))
        // ESC[3J clears the scroll-back.
        e.feed("\u001B[3J")
        assertEquals(0, e.history)
    }

    @Test
    fun queriesAreAnsweredAndInputEncodedForTheModes() {
        val e = emulator()
        assertEquals(listOf("\u001B[?62;22c"), e.ask("\u001B[c"))
        assertEquals(listOf("\u001B[>1;10;0c"), e.ask("\u001B[>c"))
        assertEquals(listOf("\u001B[0n"), e.ask("\u001B[5n"))
        // The cursor position report is 1-based and gives back the position just set.
        assertEquals(listOf("\u001B[3;4R"), e.ask("\u001B[3;4H\u001B[6n"))
        // ESC[18t asks for the text area size; the answer is 8, then rows 5, then columns 10.
        assertEquals(listOf("\u001B[8;5;10t"), e.ask("\u001B[18t"))
        assertEquals(listOf("\u001B]11;rgb:1e1e/1e1e/1e1e\u0007"), e.ask("\u001B]11;?\u0007"))
        // After bold is set, the SGR status query answers with the current attributes, 0;1.
        assertEquals(listOf("\u001BP1\$r0;1m\u001B\\"), e.ask("\u001B[1m\u001BP\$qm\u001B\\"))
        // Mode 2004 has not been set yet, so its status comes back as 2.
        assertEquals(listOf("\u001B[?2004;2\$y"), e.ask("\u001B[?2004\$p"))

        // Turns on bracketed paste, focus reports, mouse press reports and SGR mouse encoding.
        e.feed("\u001B[?2004h\u001B[?1004h\u001B[?1000h\u001B[?1006h")
        // A newline is sent as carriage return, and an end marker inside the pasted text is
        // dropped so it cannot close the bracket early.
        assertEquals("\u001B[200~a\rb\u001B[201~", e.pasteText("a\nb\u001B[201~"))
        assertEquals("\u001B[I", e.focusReport(true))
        // With SGR encoding, the 0-based arguments 1 and 2 come out 1-based as 2;3, and M marks a
        // press.
        assertEquals("\u001B[<0;2;3M", String(e.mouseReport(0, 1, 2, MouseAction.PRESS)!!))

        e.feed("\u001B]7;file://host/a+b%20c\u0007")
        // Only %20 is decoded; the plus sign stays as it is.
        assertEquals("/a+b c", e.reportedDirectory)
    }
}
