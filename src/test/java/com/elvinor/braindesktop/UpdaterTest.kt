/*
 * The update check against the local stand-in of the update server: a newer version is offered
 * and Update opens the store page when no APK is named; versions compare number by number; a
 * failed check says so; with an APK named, Update downloads it for Android's installer once
 * installing is allowed.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import example.updates.UpdateServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val started = shadowOf(RuntimeEnvironment.getApplication())

    private fun check(a: MainActivity, server: UpdateServer?, manual: Boolean = true) {
        ShadowToast.reset()
        ShadowAlertDialog.reset()
        server?.let { System.setProperty("braindesktop.update_url", it.url) }
        Updater.check(a, a.lifecycleScope, manual)
    }

    private fun offered(): AlertDialog {
        Home.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun toast(): String {
        Home.until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun offersNewerVersionAndOpensStore() {
        val a = Home.start()
        UpdateServer("1.0.100").use { s ->          // below 1.0.33 as text, above as a version
            check(a, s)
            assertEquals("Update available", shadowOf(offered()).title)
            offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Home.idle()
            assertEquals("market://details?id=id.elvinor.windesktop", started.nextStartedActivity.dataString)
        }
    }

    @Test
    fun comparesByNumberAndReportsFailure() {
        val a = Home.start()
        UpdateServer("1.0.4").use { s ->            // above 1.0.33 as text, below as a version
            check(a, s)
            assertEquals("Brain Desktop is up to date (1.0.33)", toast())
        }
        check(a, null)                                // the server is gone
        assertEquals("Can't check for updates", toast())
    }

    @Test
    fun downloadsApkForInstallerOnceInstallingIsAllowed() {
        val a = Home.start()
        val apk = byteArrayOf(80, 75, 3, 4)
        UpdateServer("1.0.34", apk).use { s ->
            check(a, s, manual = false)
            offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Home.idle()
            assertEquals("Allow installing the update?", Home.text("Allow installing the update?")?.text)
            shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
            check(a, s, manual = false)
            offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Home.until { started.peekNextStartedActivity() != null }
            val install = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertArrayEquals(apk, File(a.getExternalFilesDir(null), "update.apk").readBytes())
        }
    }
}
