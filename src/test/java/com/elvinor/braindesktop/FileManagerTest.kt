/*
 * The file manager (J9) as the taskbar opens it: a folder made for the run, listed with image
 * thumbnails, navigation, filter and views, the file operations of its menus, the Recycle Bin,
 * properties and drops on its places; then the rules they rest on (FileKinds, names of pasted and
 * trashed files, Thumbs).
 */
package com.elvinor.braindesktop

import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.DragEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Each test opens its own window over the run folder that folder() builds. Listing, thumbnails and
 * file operations show up only after later looper passes, so steps poll with Home.until, which
 * fails after 20 seconds of real time, rather than asserting at once.
 */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var run: File

    @Before
    fun folder() {
        // The volume is mounted before run is made under the external storage directory.
        Host.storage()
        // The fixture is one folder and two files, so a fresh listing is exactly docs, a.txt,
        // pic.png: folders first, then files. pic.png is 400 by 200, which is why a thumbnail
        // scaled to a width of px has a height of px / 2.
        run = File(Environment.getExternalStorageDirectory(), "run").apply { mkdirs() }
        File(run, "docs").mkdirs()
        File(run, "a.txt").writeText("alpha")
        ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", File(run, "pic.png"))
    }

    /** What the taskbar's Finder button does, then the window its intent starts. */
    private fun openFiles(dir: File): FileManagerActivity {
        // The window is started the way the taskbar starts it, and then built from the intent that
        // was actually started. The controller is kept in window so close() can destroy it. The
        // wait needs dir to hold at least one entry; on an empty folder it times out.
        Taskbar.openFiles(app, dir)
        window = Robolectric.buildActivity(FileManagerActivity::class.java, started(FileManagerActivity::class.java)).setup()
        return window!!.get().also { fm -> Home.until { fm.list().adapter!!.itemCount > 0 } }
    }
    /**
     * This stays null in tests that never open a window, so close() does nothing for them.
     */
    private var window: ActivityController<FileManagerActivity>? = null

    /** Closes the window, which would otherwise stay the live one for the next test. */
    @After
    fun close() { window?.destroy() }

    /**
     * Each call takes one intent off the queue of started activities, so calls must come in start
     * order: the Win+E start has to be taken before the notepad one.
     */
    private fun started(cls: Class<*>) = shadowOf(app).nextStartedActivity.also {
        assertEquals(cls.name, it.component?.className)
    }

    private fun FileManagerActivity.list() = findViewById<RecyclerView>(R.id.fileList)
    /**
     * These are the adapter's items, which the filter narrows, not the rows drawn on screen.
     */
    private fun FileManagerActivity.names() = (list().adapter as FileAdapter).items.map { it.name }
    private fun FileManagerActivity.row(name: String): View {
        // This waits for the name in the items and also for a laid-out child bearing that label,
        // so a view exists to click.
        Home.until { names().contains(name) && list().children().any { it.label() == name } }
        return list().children().first { it.label() == name }
    }
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
    private fun View.label() = findViewById<TextView>(R.id.fileName)?.text?.toString()
    /**
     * Back is sent as a down then an up, like a real key press.
     */
    private fun FileManagerActivity.back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    /**
     * findViewById throws on a missing id here, so id must be in the layout.
     */
    private fun FileManagerActivity.click(id: Int) = findViewById<View>(id).performClick()
    /** Picks an item of the popup menu shown last. */
    private fun menu(id: Int) = ShadowPopupMenu.getLatestPopupMenu().let {
        // The item is chosen by id, not by title. The numbers differ between menus: 3 is Large
        // icons in the view menu but Properties in a row's menu.
        shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(id))
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * first throws if no place row carries that label.
     */
    private fun FileManagerActivity.place(label: String) = findViewById<LinearLayout>(R.id.placesPane).children()
        .first { it.findViewById<TextView>(R.id.placeLabel)?.text == label }
    /** A drag of [files] from the list starts, and ends on the place row labelled [label]. */
    private fun FileManagerActivity.dropOn(label: String, files: List<File>) = listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)
        .forEach { place(label).dispatchDragEvent(DragEvent.obtain(it, 0f, 0f, 0f, 0f, 0, files, null, null, null, null, false)) }
    /**
     * Home.views walks depth first with the view itself first, so this is the topmost EditText in
     * the dialog.
     */
    private fun View.editText() = Home.views(this).filterIsInstance<EditText>().first()

    @Test
    fun opensListsWithThumbnailsNavigatesFiltersAndChangesView() {
        val fm = openFiles(run)
        // The directory comes before the files.
        assertEquals(listOf("docs", "a.txt", "pic.png"), fm.names())
        // Win+E in the window opens the file manager again, through the taskbar.
        fm.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E, 0, KeyEvent.META_META_ON))
        started(FileManagerActivity::class.java)

        fm.row("docs").performClick()
        // docs is empty, so besides no items the empty-folder text must be visible.
        Home.until { fm.names().isEmpty() && fm.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        // History: back returns to run, forward goes to docs again, and up goes to its parent,
        // run.
        fm.click(R.id.btnBack); Home.until { fm.names().size == 3 }
        fm.click(R.id.btnForward); Home.until { fm.names().isEmpty() }
        fm.click(R.id.btnUp); Home.until { fm.names().size == 3 }

        // Upper-case "PIC" still matches pic.png, so the filter ignores case. The status line
        // counts only the matching items and uses the singular for one.
        fm.findViewById<EditText>(R.id.filterInput).setText("PIC")
        assertEquals(listOf("pic.png"), fm.names())
        assertEquals("1 item", fm.findViewById<TextView>(R.id.statusText).text.toString())
        fm.findViewById<EditText>(R.id.filterInput).setText("")

        // Large icons: a grid, where the picture's row gets its content scaled to 96 dp.
        fm.click(R.id.btnView); menu(3)
        assertEquals("large", Prefs.fmView(fm))
        assertTrue(fm.list().layoutManager is GridLayoutManager)
        // 96 dp converted to pixels with the screen density.
        val px = (96 * fm.resources.displayMetrics.density).toInt()
        val icon = fm.row("pic.png").findViewById<ImageView>(R.id.fileIcon)
        Home.until { (icon.drawable as? BitmapDrawable)?.bitmap?.width == px }
        // The 400 by 200 picture keeps its aspect ratio, so its height is half its width.
        assertEquals(px / 2, (icon.drawable as BitmapDrawable).bitmap.height)

        // A .txt file opens in the notepad.
        fm.row("a.txt").performClick()
        // The notepad gets the file's absolute path in the "file" extra.
        assertEquals(File(run, "a.txt").absolutePath, started(NotepadActivity::class.java).getStringExtra("file"))
    }

    @Test
    fun copiesCutsPastesRenamesAndMakesFolders() {
        val fm = openFiles(run)
        fm.row("a.txt").performLongClick(); menu(11)          // Copy
        fm.back()                                             // leaves check mode
        fm.row("docs").performClick(); Home.until { fm.names().isEmpty() }
        fm.list().performContextClick(); menu(1)              // Paste
        fm.row("a.txt")
        // A copy leaves the source where it was.
        assertEquals("alpha", File(run, "docs/a.txt").readText())
        assertTrue(File(run, "a.txt").exists())

        fm.row("a.txt").performLongClick(); menu(10)          // Cut
        // The first back leaves check mode and the second returns to run. row("docs") then waits
        // for run's listing before pasting.
        fm.back(); fm.back(); fm.row("docs")
        fm.list().performContextClick(); menu(1)
        // run already has a.txt, so the moved file takes the "(2)" name.
        fm.row("a (2).txt")
        assertFalse(File(run, "docs/a.txt").exists())

        fm.row("pic.png").performLongClick(); menu(14)        // Rename
        dialog().window!!.decorView.editText().setText("photo.png")
        // The new name takes effect only after the positive button is pressed.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fm.row("photo.png")
        assertFalse(File(run, "pic.png").exists())

        fm.list().performContextClick(); menu(2)              // New folder
        // The folder dialog proposes "New folder", and accepting it unchanged creates that name.
        assertEquals("New folder", dialog().window!!.decorView.editText().text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fm.row("New folder")
        assertTrue(File(run, "New folder").isDirectory)
    }

    @Test
    fun recycleBinRestoresAndEmptiesAndPropertiesShow() {
        val fm = openFiles(run)
        fm.row("a.txt").performLongClick(); menu(5)           // Delete: to the Recycle Bin
        Home.until { "a.txt" !in fm.names() }
        val bin = FileManagerActivity.trashDir()
        // A trashed file lands in the bin under its own name.
        assertTrue(File(bin, "a.txt").exists())

        fm.place("Recycle Bin").performClick()
        // Restore puts it back in run with its content, not only its name.
        fm.row("a.txt").performLongClick(); menu(15)          // Restore
        Home.until { File(run, "a.txt").exists() }
        assertEquals("alpha", File(run, "a.txt").readText())

        // pic.png is trashed directly while the bin is shown, so the bin is not empty when it is
        // emptied.
        FileManagerActivity.trash(File(run, "pic.png"))
        fm.list().performContextClick(); menu(7)              // Empty Recycle Bin
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // isNullOrEmpty also passes if the bin folder itself is gone.
        Home.until { bin.listFiles().isNullOrEmpty() && fm.names().isEmpty() }

        fm.click(R.id.btnBack); fm.row("docs").performLongClick(); menu(3)   // Properties
        assertEquals("Type: File folder", ShadowDialog.getLatestDialog().let {
            // Only the first line of the properties text is checked.
            it.findViewById<TextView>(android.R.id.message).text.lines().first() })
    }

    @Test
    fun filesDroppedOnAPlaceMoveThereAndTheBinKeepsWhereTheyCameFrom() {
        val shots = File(run, "docs/shots").apply { mkdirs() }
        val kept = File(run, "docs/b.txt").apply { writeText("beta") }
        // Pictures points inside docs, so dropping docs there would put a folder inside itself.
        Prefs.setPicturesDir(app, shots.absolutePath)
        val fm = openFiles(run)
        // a folder never goes into a place inside itself; the file beside it does
        fm.dropOn("Pictures", listOf(File(run, "docs"), File(run, "a.txt")))
        Home.until { File(shots, "a.txt").exists() }
        // b.txt is unchanged, which shows docs was left alone while a.txt moved.
        assertEquals("beta", kept.readText())
        fm.dropOn("Recycle Bin", listOf(File(shots, "a.txt")))
        Home.until { !File(shots, "a.txt").exists() }
        // Restore returns the file to shots, where it was dropped from, not to run where it began.
        assertTrue(FileManagerActivity.restore(File(FileManagerActivity.trashDir(), "a.txt")))
        assertEquals("alpha", File(shots, "a.txt").readText())
    }

    @Test
    fun fileKindsSortIconsLabelsThumbnailsAndSizes() {
        val dir = File(run, "docs")
        val png = File(run, "pic.png")
        val svg = File(run, "v.SVG").apply { writeText("<svg/>") }
        val mp4 = File(run, "m.mp4").apply { writeText("") }
        assertEquals(R.drawable.ic_folder, FileKinds.icon(dir))
        // An SVG gets the image icon but, below, no thumbnail.
        assertEquals(R.drawable.ic_file_image, FileKinds.icon(svg))
        assertEquals(R.drawable.ic_file_video, FileKinds.icon(mp4))
        assertEquals(R.drawable.ic_file, FileKinds.icon(File(run, "a.txt")))
        assertEquals("File folder", FileKinds.typeLabel(dir))
        assertEquals("SVG file", FileKinds.typeLabel(svg))
        // A name with no extension is a plain "File".
        assertEquals("File", FileKinds.typeLabel(File("README")))
        assertTrue(FileKinds.hasThumbnail(png) && FileKinds.hasThumbnail(mp4))
        // A thumbnail is offered for the empty mp4 but not for a missing png.
        assertFalse(FileKinds.hasThumbnail(svg) || FileKinds.hasThumbnail(File(run, "gone.png")))
        assertEquals("1023 B", FileKinds.formatSize(1023))
        // 1536 is 1.5 × 1024, and String.format uses the same locale decimal sign as the code
        // under test.
        assertEquals(String.format("%.1f KB", 1.5), FileKinds.formatSize(1536))
        // 150000 / 1024 is about 146.5, shown with no decimal.
        assertEquals("146 KB", FileKinds.formatSize(150_000))
        // 2^50 bytes comes out as 1024 TB, so TB is the largest unit.
        assertEquals("1024 TB", FileKinds.formatSize(1L shl 50))
    }

    @Test
    fun pastedAndTrashedNamesNeverOverwrite() {
        val a = File(run, "a.txt")
        // Copies into the same folder take copy_ names; moves take "name (2)".
        assertEquals(0, FileManagerActivity.pasteInto(run, listOf(a, a), cut = false))
        assertTrue(File(run, "copy_a.txt").exists() && File(run, "copy_2_a.txt").exists())
        // docs already exists, so the free name is "docs (2)".
        assertEquals(File(run, "docs (2)"), FileManagerActivity.uniqueFile(run, "docs"))
        // A folder can't go into itself; a missing source fails; a cut within its folder stays.
        assertEquals(2, FileManagerActivity.pasteInto(File(run, "docs"), listOf(File(run, "docs"), File(run, "no")), cut = true))
        assertEquals(0, FileManagerActivity.pasteInto(run, listOf(a), cut = true))
        assertTrue(a.exists())

        // Two trashed files of one name both go back where they came from; a taken name gets (2).
        val b = File(run, "docs/a.txt").apply { writeText("beta") }
        assertTrue(FileManagerActivity.trash(a) && FileManagerActivity.trash(b))
        // The bin keeps a .index file next to the trashed entries, so it is left out of the count.
        // The two a.txt files are stored under distinct names.
        val binned = FileManagerActivity.trashDir().listFiles()!!.filter { it.name != ".index" }
        assertEquals(2, binned.size)
        File(run, "a.txt").writeText("new")
        // b returns to docs, and a finds run/a.txt taken by the new file, so it goes to a (2).txt.
        assertTrue(binned.all { FileManagerActivity.restore(it) })
        assertEquals("beta", b.readText())
        assertEquals("alpha", File(run, "a (2).txt").readText())
        assertEquals("new", File(run, "a.txt").readText())
    }

    @Test
    fun thumbnailGoesOnlyToTheViewStillShowingItsFile() {
        val pic = File(run, "pic.png")
        val kept = ImageView(app)
        val rebound = ImageView(app)
        Thumbs.load(pic, 50, kept)
        Thumbs.load(pic, 50, rebound)
        // With the tag cleared, the view counts as rebound, so a load that finishes for it must
        // not be shown.
        rebound.tag = null                                   // the adapter rebinds the row
        // The private scope is read by reflection to learn when its loads have ended.
        val loads = (Thumbs::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(Thumbs) as CoroutineScope)
        Home.until { loads.coroutineContext.job.children.none() }   // both loads are done
        // The view still showing pic.png gets a bitmap scaled to the requested 50 px width.
        assertEquals(50, (kept.drawable as BitmapDrawable).bitmap.width)
        assertNull(rebound.drawable)
    }
}
