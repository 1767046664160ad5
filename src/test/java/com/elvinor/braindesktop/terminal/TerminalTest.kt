/*
 * The terminal (J12) as the taskbar's built-in app starts it: a shell on a pseudo-terminal whose
 * output the view draws, a second tab with its own shell and exit closing tabs, a resize that
 * reaches the shell, mouse selection copied and Ctrl+Shift+V pasted, and a runtime tab through the
 * runtime service.
 */
package com.elvinor.braindesktop.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.elvinor.braindesktop.Home
import com.elvinor.braindesktop.Host
import com.elvinor.braindesktop.R
import com.elvinor.braindesktop.Taskbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Robolectric runs the terminal activity with real shells behind it; most checks poll with until()
 * because output comes back later.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * It is set only by start(), which is why finish() checks isInitialized before doing any
     * cleanup.
     */
    private lateinit var controller: ActivityController<TerminalActivity>
    /**
     * Every session passed to running() is recorded here, so finish() can close it.
     */
    private val sessions = mutableListOf<TerminalSession>()

    /** Starts the terminal as the taskbar's built-in app does and waits for its shell. */
    private fun start(): TerminalActivity {
        // builtinActivity gives back an untyped class, which is cast so buildActivity yields a
        // TerminalActivity.
        @Suppress("UNCHECKED_CAST")
        val cls = Taskbar.builtinActivity("terminal") as Class<TerminalActivity>
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(cls, Intent(app, cls)).setup()
        running(view().session!!)
        return controller.get()
    }

    /**
     * The visible tab's TerminalView is the first child of terminalHost; the cast fails if it is
     * anything else.
     */
    private fun view() = controller.get().findViewById<ViewGroup>(R.id.terminalHost).getChildAt(0) as TerminalView
    /**
     * Each tab is one child of tabStrip, so the child count is the tab count.
     */
    private fun tabs() = controller.get().findViewById<ViewGroup>(R.id.tabStrip).childCount

    /** Waits for the shell's first prompt, so that typed text does not come before it. */
    private fun running(session: TerminalSession) {
        sessions += session
        // A shell counts as ready once it is running and some row shows text, which the prompt
        // provides.
        until { session.isRunning && lines(session).any { it.isNotEmpty() } }
    }

    private fun until(condition: () -> Boolean) = Home.until(condition)

    /** Types through the soft keyboard's connection, Enter for each line break. */
    private fun type(text: String) {
        val connection = view().onCreateInputConnection(EditorInfo())!!
        // "echo hello\n" splits into "echo hello" and an empty part, so the text is committed,
        // then Enter is pressed, and the empty part is skipped.
        text.split('\n').forEachIndexed { i, part ->
            if (i > 0) key(KeyEvent.KEYCODE_ENTER)
            if (part.isNotEmpty()) connection.commitText(part, 1)
        }
    }

    private fun key(code: Int, meta: Int = 0) {
        // Only the key-down event is sent; no key-up follows.
        view().dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
    }

    /**
     * The screen text is read under session.lock; lines() gives one entry per row, so "hello" in
     * lines() matches a whole row only.
     */
    private fun lines(session: TerminalSession = view().session!!) = synchronized(session.lock) {
        val e = session.emulator
        e.text(0, 0, e.rows - 1, e.columns - 1).lines()
    }

    /** The rows of text the view draws, as legacy Robolectric canvases record them. */
    private fun drawnRows(view: TerminalView): List<String> {
        // The bitmap matches the view's size, and draw() records each text call in the shadow
        // canvas.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = shadowOf(canvas)
        val events = (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it) }
        // Events grouped by baseline y and sorted give one string per drawn row, top to bottom,
        // with its pieces joined left to right by x.
        return events.groupBy { it.y }.toSortedMap().values.map { row -> row.sortedBy { it.x }.joinToString("") { it.text } }
    }

    @After
    fun finish() {
        // Ends the shells this test started, so none reports to a later test.
        if (::controller.isInitialized) {
            // Each session is closed, then the test waits until every one has an exit code.
            sessions.forEach { it.close() }
            until { sessions.all { it.exitCode != null } }
            // Idling the main looper runs the end callbacks now, inside this test.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun echoHelloTypedIntoTheTerminalIsDrawn() {
        start()
        type("echo hello\n")
        until { "hello" in lines() }
        // This checks what the view drew, as well as the emulator's text.
        assertTrue(drawnRows(view()).contains("hello"))
    }

    @Test
    fun aSecondTabRunsItsOwnShellAndExitClosesTabs() {
        val activity = start()
        val first = view().session!!
        // The new tab becomes the one shown, so view() now returns the second session.
        activity.findViewById<View>(R.id.btnNewTab).performClick()
        val second = view().session!!
        assertNotSame(first, second)
        running(second)
        // Different process ids show that the second tab started its own shell.
        assertNotEquals(first.pid, second.pid)
        assertEquals(2, tabs())
        // Exit in the second tab closes it and shows the first tab again.
        type("exit\n")
        until { tabs() == 1 }
        assertSame(first, view().session)
        type("exit\n")
        // Exit in the last tab finishes the activity.
        until { activity.isFinishing }
    }

    @Test
    fun aResizeReachesTheShell() {
        start()
        val view = view()
        // Halving both sides forces a new size in rows and columns.
        val (width, height) = view.width / 2 to view.height / 2
        view.layoutParams = FrameLayout.LayoutParams(width, height)
        until { view.width == width && view.height == height }
        val e = view.session!!.emulator
        type("stty size\n")
        // stty size prints the shell's rows and columns, so seeing the emulator's own numbers
        // there shows the resize reached the shell.
        until { "${e.rows} ${e.columns}" in lines() }
        // The columns are the view width divided by the cell width, with integer division.
        assertEquals(e.columns, view.width / e.cellWidthPx)
    }

    @Test
    fun aMouseSelectionIsCopiedAndThePasteIsTyped() {
        start()
        type("echo hello\n")
        until { "hello" in lines() }
        val e = view().session!!.emulator
        // The middle of the row that shows "hello", in pixels.
        val y = (lines().indexOf("hello") + 0.5f) * e.cellHeightPx
        val down = SystemClock.uptimeMillis()
        // A press at column 0, a drag to column 4 and a release there cover five cells, which
        // spell "hello".
        listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 4, MotionEvent.ACTION_UP to 4).forEach { (action, col) ->
            val event = MotionEvent.obtain(down, down, action, (col + 0.5f) * e.cellWidthPx, y, 0)
            // Each event is marked as coming from a mouse.
            event.source = InputDevice.SOURCE_MOUSE
            view().dispatchTouchEvent(event)
        }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())

        clipboard.setPrimaryClip(ClipData.newPlainText("test", "echo pasted"))
        // Ctrl+Shift+V types the clip into the shell, and Enter then runs it.
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
        key(KeyEvent.KEYCODE_ENTER)
        until { "pasted" in lines() }
    }

    @Test
    fun aRuntimeTabRunsThroughTheRuntimeService() {
        // The runtime has to be installed before the menu can start a runtime tab.
        Host.installRuntime()
        start()
        controller.get().findViewById<View>(R.id.btnRuntime).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu item with id 1 is picked by calling the listener through the shadow.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        until { tabs() == 2 }
        val runtime = view().session!!
        running(runtime)
        // The escaped $ sends $((6 * 7)) to the shell, so seeing 42 shows the runtime shell worked
        // it out.
        type("echo \$((6 * 7))\n")
        until { "42" in lines(runtime) }
        type("exit\n")
        // Exit closes the runtime tab and leaves the first one.
        until { tabs() == 1 }
    }
}
