/*
 * The Win key in any app (J7) through WinKeyService, connected with TaskbarService as the device
 * connects them: Win alone toggles Start (over apps by the taskbar service, else on Home),
 * Win+E, Win+V and Win+Tab open their windows and a user shortcut runs; then the key rules:
 * chords and other keys cancel Win alone, a shortcut's release is eaten, and shortcuts that are
 * not marked "everywhere" are left to the app.
 */
package com.elvinor.braindesktop

import android.content.Intent
import android.view.KeyEvent
import com.elvinor.braindesktop.SvcKit.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WinKeyServiceTest {
    @After
    fun disconnect() = Host.endServices()

    private lateinit var keys: WinKeyService

    @Before
    fun setUp() {
        SvcKit.reset()
        keys = Host.connectServices().filterIsInstance<WinKeyService>().single()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun send(e: KeyEvent) = Host.key(keys, e)

    private fun key(action: Int, code: Int, meta: Boolean) =
        send(KeyEvent(0, 0, action, code, 0, if (meta) KeyEvent.META_META_ON or KeyEvent.META_META_LEFT_ON else 0))

    /** Presses key with Win held (or Win alone when key is null); true when the app saw none of it. */
    private fun win(code: Int? = null): Boolean {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, true)
        val eaten = code == null || key(KeyEvent.ACTION_DOWN, code, true) && key(KeyEvent.ACTION_UP, code, true)
        val up = key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT, false)
        Home.idle(100)
        return eaten && up
    }

    private fun started(): String? = shadowOf(app).nextStartedActivity?.let { it.component?.className ?: it.action }

    @Test
    fun winAloneTogglesStartAndWinChordsAndShortcutsAct() {
        assertTrue(win())                      // over an app the taskbar service shows Start
        assertNull(started())
        Taskbar.homeVisible = true
        win()                                  // over Home, Home toggles its own
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(MainActivity.ACTION_TOGGLE_START, home.action)
        assertTrue(win(KeyEvent.KEYCODE_E))
        assertEquals(FileManagerActivity::class.java.name, started())
        assertTrue(win(KeyEvent.KEYCODE_V))
        assertEquals(ClipboardActivity::class.java.name, started())
        assertTrue(win(KeyEvent.KEYCODE_TAB))
        assertEquals(TaskViewActivity::class.java.name, started())
        Shortcuts.save(app, listOf(Shortcuts.Item(KeyEvent.KEYCODE_M, Shortcuts.META, "url", "https://example.org/", true)))
        assertTrue(win(KeyEvent.KEYCODE_M))
        assertEquals(Intent.ACTION_VIEW, started())
        assertNull(started())                  // none of the chords toggled Start on release
    }

    @Test
    fun otherKeysCancelWinAloneAndOnlyEverywhereShortcutsAreTaken() {
        Taskbar.homeVisible = true
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, true)
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, false))   // typed through
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT, false)
        Home.idle(100)
        assertNull(started())
        Shortcuts.save(app, listOf(
            Shortcuts.Item(KeyEvent.KEYCODE_J, Shortcuts.CTRL or Shortcuts.ALT, "url", "https://example.org/", false),
            Shortcuts.Item(KeyEvent.KEYCODE_K, Shortcuts.CTRL or Shortcuts.ALT, "url", "https://example.org/", true)))
        val ctrlAlt = KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON
        assertFalse(send(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J, 0, ctrlAlt)))
        assertTrue(send(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K, 0, ctrlAlt)))
        assertTrue(send(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K, 0, 0)))  // its release too
        assertEquals(Intent.ACTION_VIEW, started())
        assertNull(started())
    }
}
