/*
 * J17: with the external display set to "extend", a second display added while the app runs gets
 * the external desktop (ExternalDisplay's listener, registered by the app), and loses it when the
 * display goes; set to "mirror", nothing is started on it. A monitor coming and going also turns
 * presentation mode on and off (its display-set hook).
 */
package com.elvinor.braindesktop

import android.app.ActivityOptions
import android.app.NotificationManager
import android.net.Uri
import android.service.notification.Condition
import android.os.Looper
import android.view.Display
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
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class ExternalDisplayTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun plugIn(): Int {
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    @Test
    fun secondDisplayShowsTheExternalDesktop() {
        Prefs.setExternalDisplay(app, "extend")
        val id = plugIn()
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals(ExternalDesktopActivity::class.java.name, started.intent.component!!.className)
        assertEquals(id, ActivityOptions.fromBundle(started.options).launchDisplayId)
        val desk = Robolectric.buildActivity(ExternalDesktopActivity::class.java, started.intent, started.options).setup().get()
        assertEquals(id, desk.display!!.displayId)
        assertFalse(desk.isFinishing)
        assertTrue(desk in ExternalDisplay.windows)

        ShadowDisplayManager.removeDisplay(id)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(desk.isFinishing)
    }

    @Test
    fun mirrorStartsNothingAndTheDeviceScreenGetsNoSecondDesktop() {
        plugIn()                                                      // "mirror" is the default
        assertNull(shadowOf(app).nextStartedActivity)
        // Started on the device's own screen by mistake, it closes itself.
        val stray = Robolectric.buildActivity(ExternalDesktopActivity::class.java).setup().get()
        assertTrue(stray.isFinishing)
    }

    @Test
    fun aMonitorTurnsPresentationModeOnAndOffAgain() {
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        val id = plugIn()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        // Android 15 holds an app's interruption filter in the app's implicit rule.
        nm.setAutomaticZenRuleState("implicit_" + app.packageName, Condition(Uri.EMPTY, "", Condition.STATE_TRUE))
        ShadowDisplayManager.removeDisplay(id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }
}
