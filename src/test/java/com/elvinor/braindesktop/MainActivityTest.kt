/*
 * The home screen as the program starts it: the desktop with its icons, wallpaper and taskbar;
 * icons that open apps, files and folders, move by drag and carry a file menu; and the desktop
 * menu that makes folders and pastes. Then the desktop's rules: its files in name order, hidden
 * ones left out; the icon size from the menu; a press outside an open menu only closes it.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.terminal.TerminalActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs under Robolectric, so each test starts the home activity in-process, reads and writes real
 * files under the emulated external storage, and sees activity starts through the application's
 * shadow.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tests write files here before Home.start, so the desktop finds them when it loads.
     */
    private val desk = File(Environment.getExternalStorageDirectory(), "Desktop")

    private fun grid(a: MainActivity) = a.findViewById<RecyclerView>(R.id.desktopGrid)

    /**
     * Reads only the grid's current child views in child order, so it lists the cells that are
     * laid out, not every adapter entry, and each child must hold an appLabel TextView.
     */
    private fun labels(a: MainActivity) = grid(a).let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.appLabel).text.toString() }
    }

    private fun icon(a: MainActivity, label: String): View {
        // The wait for the label comes first so that indexOf never yields -1; the index of a label
        // in labels is also its child index, because both walk the children in the same order.
        Home.until { label in labels(a) }
        return grid(a).getChildAt(labels(a).indexOf(label))
    }

    /**
     * Builds one event whose down time and event time are both now, with no meta state; x and y
     * are in v's own coordinates, which for the grid are the same as a child's left and top.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun homeShowsDesktopIconsWallpaperAndTaskbar() {
        val a = Home.start()
        Home.until { a.findViewById<View>(R.id.wallpaperImage).visibility == View.VISIBLE }
        Home.until { labels(a).containsAll(listOf("File Explorer", "Terminal", "Notepad", "Recycle Bin")) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taskbar).visibility)
    }

    @Test
    fun desktopOpensAppsFilesAndFolders() {
        File(desk, "Photos").mkdirs()
        File(desk, "map.png").writeBytes(byteArrayOf(1))
        val a = Home.start()
        // nextStartedActivity hands out each recorded start once, in order, so each assertion
        // below reads the start made by the click just before it.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        icon(a, "Terminal").performClick()
        assertEquals(TerminalActivity::class.java.name, started.nextStartedActivity.component?.className)
        icon(a, "Photos").performClick()
        assertEquals(FileManagerActivity::class.java.name, started.nextStartedActivity.component?.className)
        icon(a, "map.png").performClick()
        // A plain file is checked by its action, ACTION_VIEW, rather than by a component class
        // like the two before it.
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)
    }

    @Test
    fun iconMovesByDrag() {
        val a = Home.start()
        val g = grid(a)
        val from = icon(a, "Terminal")
        // The first cell whose packageName is empty. Its index is used both as a child index and
        // as an adapter position.
        val to = (0 until g.childCount).first { a.desktopAdapter.apps[it].packageName.isEmpty() }
        val target = g.getChildAt(to)
        // Drag points are cell centres in grid coordinates: for a cell with left 0 and width 200,
        // fx is 100.
        val fx = from.left + from.width / 2f
        val fy = from.top + from.height / 2f
        val tx = target.left + target.width / 2f
        val ty = target.top + target.height / 2f
        touch(g, MotionEvent.ACTION_DOWN, fx, fy)
        // The first move shifts 30 px sideways from the press point, so the gesture has already
        // moved before it jumps to the target.
        touch(g, MotionEvent.ACTION_MOVE, fx + 30, fy)
        touch(g, MotionEvent.ACTION_MOVE, tx, ty)
        // The move to the target is sent twice, and the grid is drawn into an offscreen bitmap of
        // its own size before the release, so drawing during the drag happens while the pointer is
        // still over the empty cell.
        touch(g, MotionEvent.ACTION_MOVE, tx, ty)
        g.draw(Canvas(Bitmap.createBitmap(g.width, g.height, Bitmap.Config.ARGB_8888)))
        touch(g, MotionEvent.ACTION_UP, tx, ty)
        Home.idle(1000)
        assertEquals("builtin.terminal", a.desktopAdapter.apps[to].packageName)
        // The drop must reach both the adapter and the stored order in Prefs.desktopApps at the
        // same index, not only what is on screen.
        assertEquals("builtin.terminal", Prefs.desktopApps(a)!![to])
    }

    @Test
    fun desktopMenuMakesFoldersAndPastes() {
        val copied = File(Environment.getExternalStorageDirectory(), "notes.md").apply { writeText("x") }
        // The clip is set before home starts, and its source file lives outside Desktop, so a
        // later Paste on the desktop has a file to copy in.
        FileManagerActivity.setClip(listOf(copied), false)
        val a = Home.start()
        val g = grid(a)
        val blank = g.getChildAt((0 until g.childCount).first { a.desktopAdapter.apps[it].packageName.isEmpty() })
        // Presses 10 px inside the top-left corner of the empty cell, so the press lands on empty
        // desktop and not on an icon.
        touch(g, MotionEvent.ACTION_DOWN, blank.left + 10f, blank.top + 10f)
        Home.idle(1000)                                  // a long press opens the desktop menu
        touch(g, MotionEvent.ACTION_UP, blank.left + 10f, blank.top + 10f)
        Home.press("New")
        Home.press("Folder")
        assertTrue(File(desk, "New folder").isDirectory)
        icon(a, "New folder")
        // A context click on the grid itself, not on a cell, opens the desktop menu again, this
        // time for Paste.
        g.performContextClick()
        Home.press("Paste")
        // The paste is awaited instead of asserted at once; icon then waits for the new label as
        // well.
        Home.until { File(desk, "notes.md").exists() }
        icon(a, "notes.md")
    }

    @Test
    fun fileMenuRenamesAndDeletesToRecycleBin() {
        // mkdirs on the parent comes first because writeText does not create the Desktop folder.
        File(desk, "draft.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val a = Home.start()
        icon(a, "draft.txt").performContextClick()
        Home.press("Rename")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The last EditText among the shown views is taken as the rename field.
        Home.views().filterIsInstance<EditText>().last().setText("final.txt")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        assertTrue(File(desk, "final.txt").exists())
        icon(a, "final.txt").performContextClick()
        Home.press("Delete")
        assertFalse(File(desk, "final.txt").exists())
        // The deleted file keeps its name inside trashDir.
        assertTrue(File(FileManagerActivity.trashDir(), "final.txt").exists())
        Home.until { "final.txt" !in labels(a) }
    }

    @Test
    fun desktopOrdersFilesSizesIconsAndClosesMenus() {
        // Both plain and case-blind name order put A.txt before b.txt; the dot file must not show
        // at all.
        listOf("b.txt", "A.txt", ".hidden").forEach { File(desk, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        val a = Home.start()
        icon(a, "b.txt")
        assertTrue(labels(a).indexOf("A.txt") < labels(a).indexOf("b.txt"))
        assertFalse(".hidden" in labels(a))
        grid(a).performContextClick()
        Home.press("View")
        Home.press("Small icons")
        assertEquals("small", Prefs.desktopIconSize(a))
        // Small icons means a cell 76 dp wide; at density 2.0 that is 152 px. This is awaited
        // because the grid lays out again after the change.
        Home.until { icon(a, "Terminal").width == (76 * a.resources.displayMetrics.density).toInt() }
        // Opens the desktop menu again; the tap below lands 5 px inside Terminal's cell in window
        // coordinates, which is what decorView expects.
        grid(a).performContextClick()
        val terminal = icon(a, "Terminal")
        val at = IntArray(2).also { terminal.getLocationInWindow(it) }
        touch(a.window.decorView, MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f)
        touch(a.window.decorView, MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f)
        Home.idle()
        assertEquals(null, Home.text("Refresh"))
        // The Refresh entry is gone and nothing started, so the tap only closed the menu and did
        // not also open Terminal.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
