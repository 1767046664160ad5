/*
 * J13: copies land in the clipboard history through the app's clip listener; Win+V (WinKeyService)
 * opens ClipboardActivity, which lists them, pins, deletes and clears, and a pick is pasted into the
 * focused field by WinKeyService's receiver. Then the history's own rules: limits, pins, repeats,
 * sensitive clips, its own copies, the off switch and image clips.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClipboardTest.InputFocus::class])
class ClipboardTest {
    @After
    fun disconnect() = Host.endServices()

    /** The device's input-focus lookup, which Robolectric leaves empty: the focused field's node. */
    @Implements(AccessibilityService::class)
    class InputFocus : ShadowAccessibilityService() {
        @Implementation
        fun findFocus(focus: Int): AccessibilityNodeInfo? = field?.let { v ->
            v.createAccessibilityNodeInfo().also { node ->
                shadowOf(node).setOnPerformActionListener { action, args -> v.performAccessibilityAction(action, args) }
            }
        }

        companion object { var field: View? = null }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ClipboardManager::class.java)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Waits for the history's capture thread, then lets a second pass on the clock. */
    private fun settle() {
        var done = false
        ClipHistory.grab(app) { done = true }
        Home.until { done }
        looper.idleFor(Duration.ofSeconds(1))
    }

    private fun copy(text: String, extras: PersistableBundle? = null) {
        cm.setPrimaryClip(ClipData.newPlainText("t", text).apply { extras?.let { description.extras = it } })
        settle()
    }

    private fun texts() = ClipHistory.items(app).map { it.text }

    @Test
    fun copiesAreListedPinSurvivesClearAndPickIsPasted() {
        val winKey = Host.connectServices().filterIsInstance<WinKeyService>().single()
        copy("first")
        copy("second")
        copy("third")

        Host.key(winKey, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_META_ON))
        val started = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(ClipboardActivity::class.java, started).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val list = Home.views(dialog.window!!.decorView).filterIsInstance<ListView>().single { it.adapter != null }
        fun row(i: Int) = list.adapter.getView(i, null, list) as ViewGroup
        fun rows() = (0 until list.adapter.count).map { (row(it).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("third", "second", "first"), rows())

        row(0).getChildAt(2).performClick()                           // delete "third"
        assertEquals(listOf("second", "first"), rows())
        row(1).getChildAt(1).performClick()                           // pin "first"
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()   // Clear all
        assertEquals(listOf("first"), rows())

        val field = EditText(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(field)
        field.requestFocus()
        InputFocus.field = field
        list.performItemClick(row(0), 0, list.adapter.getItemId(0))
        looper.idleFor(Duration.ofMillis(300))
        assertEquals("first", field.text.toString())
    }

    @Test
    fun historyKeepsItsLimitsAndPins() {
        fun item(id: Long, pinned: Boolean = false, bytes: Long = 1) = ClipHistory.Item(id, "$id", false, pinned, id, bytes)
        // Newest first; past the count the oldest unpinned go, pinned ones stay even over it.
        val s = ClipHistory.State(max = 2, items = listOf(item(4), item(3), item(2), item(1, pinned = true)))
        assertEquals(listOf(4L, 1L), ClipHistory.trim(s).items.map { it.id })
        val pinnedOnly = ClipHistory.State(max = 1, items = listOf(item(2, true), item(1, true)))
        assertEquals(2, ClipHistory.trim(pinnedOnly).items.size)
        // The size budget (mb) drops the oldest unpinned until the rest fits.
        val big = ClipHistory.State(mb = 1, items = listOf(item(3, bytes = 600_000), item(2, bytes = 600_000), item(1, true, 10)))
        assertEquals(listOf(3L, 1L), ClipHistory.trim(big).items.map { it.id })
    }

    @Test
    fun captureSkipsRepeatsSecretsOwnCopiesAndWorksOnlyWhileOn() {
        copy("a")
        copy("b")
        copy("a")                                                     // a repeat moves to the top
        assertEquals(listOf("a", "b"), texts())
        copy("secret", PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) })
        assertEquals(listOf("a", "b"), texts())
        ClipHistory.copy(app, ClipHistory.items(app).last())          // put back from the history
        settle()
        assertEquals(listOf("b", "a"), texts())
        ClipHistory.pin(app, ClipHistory.items(app).last().id, true)
        ClipHistory.setOn(app, false)                                 // off keeps only pinned ones
        copy("c")
        assertEquals(listOf("a"), texts())
        ClipHistory.remove(app, ClipHistory.items(app).single().id)
        assertEquals(emptyList<String>(), texts())
    }

    @Test
    fun imageClipIsKeptAsPngOnceAndItsFileGoesWithIt() {
        Host.newProcess()
        val photo = File(app.cacheDir, "photo.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", this) }
        fun copyImage() {
            cm.setPrimaryClip(ClipData(ClipDescription("photo", arrayOf("image/png")), ClipData.Item(Uri.fromFile(photo))))
            settle()
        }
        copyImage()
        copyImage()                                                   // the same image is not kept twice
        val kept = ClipHistory.items(app).single()
        assertTrue(kept.image && ClipHistory.imageFile(app, kept.id).exists())
        assertTrue(ClipHistory.copy(app, kept))                       // back on the clipboard through the app's provider
        assertEquals("content", cm.primaryClip!!.getItemAt(0).uri.scheme)
        ClipHistory.remove(app, kept.id)
        assertFalse(ClipHistory.imageFile(app, kept.id).exists())
    }
}
