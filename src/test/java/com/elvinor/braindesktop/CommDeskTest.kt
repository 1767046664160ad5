/*
 * The Communicator desktop style: the home shows CommDesk, with its app folders, in place of the
 * desktop grid and the taskbar; a tap opens an app, and a letter key selects the next app whose
 * label starts with it, which Enter opens.
 */
package com.elvinor.braindesktop

import android.view.KeyEvent
import android.view.View
import com.elvinor.braindesktop.terminal.TerminalActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommDeskTest {
    @Test
    fun communicatorStyleShowsCommDesk() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setDesktopStyle(app, "communicator")
        val a = Home.start()
        assertEquals(View.GONE, a.findViewById<View>(R.id.desktopGrid).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.taskbar).visibility)
        Home.until { Home.text("Terminal")?.isShown == true }
        (Home.text("Terminal")!!.parent as View).performClick()
        assertEquals(TerminalActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        for (key in listOf(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_ENTER)) {
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        assertEquals(NotepadActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
