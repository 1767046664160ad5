/*
 * The notepad (J10) as the file manager and the taskbar open it: a .txt file in a tab, an edit
 * undone, redone and saved to disk, a second file in a second tab, a new untitled tab and the
 * theme; then the rules of EditHistory, which its undo and redo rest on.
 */
package com.elvinor.braindesktop

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotepadTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun started() = shadowOf(app).nextStartedActivity.also {
        assertEquals(NotepadActivity::class.java.name, it.component?.className)
    }

    private fun tabTitles(np: NotepadActivity) = np.findViewById<LinearLayout>(R.id.tabs).let { t ->
        (0 until t.childCount).map { t.getChildAt(it).findViewById<TextView>(R.id.tabTitle).text.toString() }
    }

    @Test
    fun opensTxtInTabsEditsUndoesRedoesAndSaves() {
        val a = File(app.filesDir, "a.txt").apply { writeText("hello") }
        val b = File(app.filesDir, "b.txt").apply { writeText("second") }
        FileManagerActivity.openFile(app, a)                  // as a click on a.txt does
        val ctl = Robolectric.buildActivity(NotepadActivity::class.java, started()).setup()
        val np = ctl.get()
        val editor = np.findViewById<EditText>(R.id.editor)
        Home.until { editor.text.toString() == "hello" }

        editor.text.append(" world")
        assertEquals(listOf("*a.txt"), tabTitles(np))
        np.findViewById<View>(R.id.btnUndo).performClick()
        assertEquals("hello", editor.text.toString())
        np.findViewById<View>(R.id.btnRedo).performClick()
        assertEquals("hello world", editor.text.toString())
        np.findViewById<View>(R.id.btnSave).performClick()
        Home.until { a.readText() == "hello world" && tabTitles(np) == listOf("a.txt") }

        FileManagerActivity.openFile(app, b)
        ctl.newIntent(started())
        Home.until { tabTitles(np) == listOf("a.txt", "b.txt") && editor.text.toString() == "second" }
        np.findViewById<LinearLayout>(R.id.tabs).getChildAt(0).performClick()
        assertEquals("hello world", editor.text.toString())

        np.findViewById<View>(R.id.btnNew).performClick()
        assertEquals(listOf("a.txt", "b.txt", "Untitled"), tabTitles(np))
        assertEquals("", editor.text.toString())
        val light = (editor.background as ColorDrawable).color
        np.findViewById<View>(R.id.btnTheme).performClick()
        assertTrue((editor.background as ColorDrawable).color != light)
    }

    @Test
    fun startedWithoutFileShowsOneUntitledTab() {
        val np = Robolectric.buildActivity(NotepadActivity::class.java).setup().get()
        assertEquals(listOf("Untitled"), tabTitles(np))
    }

    @Test
    fun editHistoryMergesTypingAndDeletesAndKeepsItsLimit() {
        val h = EditHistory()
        "oi mundo".forEachIndexed { i, c -> h.record(i, "", c.toString(), i * 100L) }
        h.record(8, "", "\n", 900)
        // A newline and a word after a space each open an entry; a pause opens one too.
        h.record(9, "", "x", 900 + EditHistory.MERGE_MS)
        assertEquals("x", h.undo()!!.new)
        assertEquals("\n", h.undo()!!.new)
        assertEquals("mundo", h.undo()!!.new)
        assertEquals("oi ", h.undo()!!.new)
        assertNull(h.undo())
        // Redo walks back the same way; a new edit drops what was left to redo.
        assertEquals("oi ", h.redo()!!.new)
        h.record(3, "", "y", 5000)
        assertFalse(h.canRedo)
        // Changes that change nothing are not recorded.
        h.record(0, "a", "a", 5000)
        assertEquals("y", h.undo()!!.new)

        val d = EditHistory(limit = 2)
        d.record(2, "c", "", 0)                              // backspace over "abc"
        d.record(1, "b", "", 10)
        d.record(5, "x", "", 1000)                           // forward delete
        d.record(5, "y", "", 1010)
        d.record(0, "", "z", 5000)
        val last = d.undo()!!
        assertEquals("z", last.new)
        assertEquals("xy", d.undo()!!.old)
        assertNull(d.undo())                                  // "bc" fell off the limit
        assertTrue(d.canRedo)
        assertEquals(0, last.time)
    }
}
