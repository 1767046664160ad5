/*
 * J19: closing another app asks for the taskbar service with its disclosure while the service is
 * off, and not once it is on; the home start menu's power button shuts the desktop down and hands
 * over to another home app. Then the disclosures' resumed and decline flows, the battery alert at
 * home's start, and the shut-down's close-apps choice and return.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun texts(d: Dialog) = Home.views(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun shows(d: Disclosure) = ShadowDialog.getShownDialogs().any { it.isShowing && d.title.toString() in texts(it) }
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun click(button: Int) {
        latest().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()                       // the dialog answers on the main looper
    }
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @After
    fun desktopOnAgain() {
        ShutDown.clear(app)                                           // the flag's cache outlives the test
        Host.endServices()
    }

    private fun launchable(pkg: String, category: String): ComponentName {
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(category); addCategory(Intent.CATEGORY_DEFAULT)
        })
        return main
    }

    @Test
    fun missingPermissionShowsItsDisclosureAndGrantedOneDoesNot() {
        TaskbarService.instance = null                                // no service left by an earlier test
        launchable("org.example.notes", Intent.CATEGORY_LAUNCHER)
        val notes = Taskbar.appInfo(app, "org.example.notes")!!
        val host = activity()
        Taskbar.close(host, notes)                                    // needs the taskbar service, off
        assertTrue(shows(PermissionPrompt.TASKBAR))
        click(AlertDialog.BUTTON_NEGATIVE)

        Host.connectServices()                                        // the user turned it on
        Taskbar.close(host, notes)
        assertFalse(shows(PermissionPrompt.TASKBAR))
    }

    @Test
    fun powerButtonShutsTheDesktopDownAndHandsOver() {
        val other = launchable("org.example.home", Intent.CATEGORY_HOME)
        val winKey = Host.connectServices().filterIsInstance<WinKeyService>().single()
        val home = Home.start()
        home.findViewById<View>(R.id.startButton).performClick()
        home.findViewById<View>(R.id.powerButton).performClick()
        Home.idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.startMenu).visibility)
        assertEquals("Shut down Brain Desktop?", shadowOf(latest()).title)
        click(AlertDialog.BUTTON_POSITIVE)                            // "Shut down"

        assertTrue(ShutDown.isOn(app))
        assertEquals(other, nextStarted().component)
        Host.key(winKey, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT))
        assertFalse(Host.key(winKey, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT)))  // Win no longer opens Start
    }

    @Test
    fun shutDownClosesAppsWhenAskedAndHomeTurnsItBackOn() {
        launchable("org.example.home", Intent.CATEGORY_HOME)
        Taskbar.running.clear()
        Taskbar.open(app, AppInfo("Calculator", "builtin.calculator", ColorDrawable(), AppInfo.BUILTIN_CALCULATOR))
        ShutDown.confirm(activity())
        shadowOf(latest()).clickOnItem(0)                             // "Also close the open apps"
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(Taskbar.runningApps().isEmpty())
        assertTrue(ShutDown.onDisk(app))

        Home.start()                                                  // back home: on again
        assertFalse(ShutDown.isOn(app))
        assertFalse(ShutDown.onDisk(app))
    }

    @Test
    fun accessibilityDisclosureContinuesAfterSettingsUntilTheServiceIsOn() {
        // Allow opens Accessibility; coming back with the service still off asks again, once.
        PermissionPrompt.askAccessibility(activity(), "lead", d = PermissionPrompt.WINKEY)
        assertTrue(shows(PermissionPrompt.WINKEY))
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)
        activity()                                                    // resumed: BrainDesktopApp's hook
        assertTrue("Accessibility is still off" in texts(latest()).joinToString())
        click(AlertDialog.BUTTON_NEGATIVE)
        activity()
        assertFalse(shows(PermissionPrompt.WINKEY))

        // Back from App info: Accessibility opens; once the service is on, nothing follows.
        PermissionPrompt.askAccessibility(activity(), null, d = PermissionPrompt.WINKEY)
        Home.views(latest().window!!.decorView).filterIsInstance<TextView>().single { it.text == "Open App info" }.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        activity()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)
        PermissionPrompt.askAccessibility(activity(), null, d = PermissionPrompt.WINKEY)
        click(AlertDialog.BUTTON_POSITIVE)
        nextStarted()
        Host.connectServices()
        activity()
        assertFalse(shows(PermissionPrompt.WINKEY))

        // Declined, confirm runs onDecline instead of the caller's step.
        var declined = false
        var allowed = false
        PermissionPrompt.confirm(activity(), PermissionPrompt.WIFI, onDecline = { declined = true }) { allowed = true }
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(declined && !allowed)
    }

    @Test
    fun batteryAlertAtHomeStartOnceADayUnlessExempt() {
        Home.start()
        assertEquals("Nonaktifkan pembatasan baterai", texts(latest()).first { it.startsWith("Nonaktifkan") })
        click(AlertDialog.BUTTON_POSITIVE)  // "Atur sekarang"
        val asked = nextStarted()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)

        val shown = ShadowDialog.getShownDialogs().size
        Home.start()                                                  // the same day: quiet
        Prefs.prefs(app).edit().remove("battery_alert_last").apply()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Home.start()                                                  // exempt: quiet
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
