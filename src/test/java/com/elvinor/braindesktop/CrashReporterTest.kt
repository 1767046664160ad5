/*
 * Start-up safety: starts that keep failing bring the home up in safe mode, with the cache
 * cleared and the dialog whose reset clears it again; only failures early in a start count, and
 * only in a row.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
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

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    /** This start dies of an uncaught exception; the next process installs the reporter anew. */
    private fun crashAndRestart() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("start failed"))
        CrashReporter.install(app)
    }

    @Test
    fun crashLoopingStartOpensInSafeMode() {
        val junk = File(app.cacheDir, "junk").apply { writeText("x") }
        repeat(3) { crashAndRestart() }
        CrashReporter.started(app)
        assertTrue(CrashReporter.safeMode)
        assertFalse(junk.exists())
        val a = Home.start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Safe mode", shadowOf(dialog).title)
        junk.writeText("x")
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()     // Reset temporary data
        Home.idle()
        assertFalse(junk.exists())
        assertTrue(a.isFinishing || a.isDestroyed || a.isChangingConfigurations)
    }

    @Test
    fun onlyEarlyFailuresInARowCount() {
        repeat(2) { crashAndRestart() }
        CrashReporter.started(app)
        assertFalse(CrashReporter.safeMode)
        Home.idle(10_000)           // this start lived: the count starts over
        crashAndRestart()           // and a late failure is no failed start
        repeat(2) { crashAndRestart() }
        CrashReporter.started(app)
        assertFalse(CrashReporter.safeMode)
    }
}
