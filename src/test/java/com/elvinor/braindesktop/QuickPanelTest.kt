/*
 * The quick panel (J6): the tray opens it; its tiles read and switch the settings Robolectric
 * reports; the Wi-Fi and Bluetooth details list the shadowed networks and devices in their order;
 * the sliders set brightness and volume; a tap while a connect runs does nothing.
 */
package com.elvinor.braindesktop

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo

/**
 * DEPRECATION covers the deprecated Wi-Fi calls used here, such as the isWifiEnabled setter and
 * ScanResult's public fields.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class QuickPanelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * find and text return the first match in Home.views order and throw NoSuchElementException
     * when nothing matches; texts keeps that order, which the list-order checks rely on.
     */
    private fun View.find(desc: String) = Home.views(this).first { it.contentDescription == desc }
    private fun View.text(t: String) = Home.views(this).filterIsInstance<TextView>().first { it.text == t }
    private fun View.texts() = Home.views(this).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Services connected by a test through Host.connectServices are ended before the next test
     * runs.
     */
    @After
    fun disconnect() = Host.endServices()

    private fun panel(): View {
        QuickPanel(app, false).show()
        // Returns the decor view of the latest dialog, so every lookup searches the whole panel
        // window.
        return (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
    }

    @Test
    fun trayOpensPanel() {
        Home.start().findViewById<View>(R.id.tray).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertNotNull(d.window!!.decorView.find("Wi-Fi"))
    }

    @Test
    fun tilesReadAndSwitchSettings() {
        val cr = app.contentResolver
        // Policy access is granted first; without it, Android refuses changes to the interruption
        // filter, and the Do not disturb tile could not switch.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        // Wi-Fi and auto-rotate start on while the other tiles start off, so the loop checks
        // switching in both directions.
        app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1)
        // Airplane mode is only read: Android's own tile switches it.
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 1)
        val p = panel()
        // Airplane mode is checked only for how it reads the setting, which is why it is left out
        // of the map below.
        assertTrue(p.find("Airplane mode").isSelected)
        // Each label maps to a reader of the actual system state, so a tile passes only if its
        // selected look and the real setting agree both before and after a click.
        val reads = mapOf<String, () -> Boolean>(
            "Wi-Fi" to { app.getSystemService(WifiManager::class.java).isWifiEnabled },
            "Bluetooth" to { app.getSystemService(BluetoothManager::class.java).adapter.isEnabled },
            "Do not disturb" to { app.getSystemService(NotificationManager::class.java).currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY },
            "Auto-rotate" to { Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1 },
            "Night light" to { Settings.Secure.getInt(cr, "night_display_activated", 0) == 1 },
            "Battery saver" to { Settings.Global.getInt(cr, "low_power", 0) == 1 },
            "Location" to { app.getSystemService(LocationManager::class.java).isLocationEnabled })
        for ((label, read) in reads) {
            val tile = p.find(label)
            val before = read()
            assertEquals(label, before, tile.isSelected)
            tile.performClick()
            // Advances the main looper by one second, so work posted after the click runs before
            // the checks. Example: Wi-Fi reads true, the tile is clicked, then both the reader and
            // isSelected must give false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(label, !before, read())
            assertEquals(label, !before, tile.isSelected)
        }
    }

    @Test
    fun detailsListNetworksAndDevicesInOrder() {
        val wm = app.getSystemService(WifiManager::class.java)
        wm.isWifiEnabled = true
        // Without location the list asks Home for it.
        panel().run { find("Wi-Fi list").performClick(); text("Allow location to list networks.").performClick() }
        // With Wi-Fi on but no location permission, the detail shows a prompt, and tapping it
        // starts the home's permission request action.
        assertEquals(MainActivity.ACTION_REQUEST_PERMS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        fun net(ssid: String, level: Int) = ScanResult().apply { SSID = ssid; this.level = level; capabilities = "[WPA2-PSK]" }
        // Signal levels are in dBm. The expected order is the connected Home first, then Near at
        // -40 before Far at -80.
        shadowOf(wm).setScanResults(listOf(net("Far", -80), net("Home", -70), net("Near", -40)))
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        // A fresh panel is opened because the first one was built before the permissions were
        // granted.
        val p = panel()
        p.find("Wi-Fi list").performClick()
        assertEquals(listOf("Home", "Near", "Far"), p.texts().filter { it in setOf("Home", "Near", "Far") })

        val bt = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(bt).setEnabled(true)
        val a = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01").also { shadowOf(it).setName("Speaker") }
        val b = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02").also { shadowOf(it).setName("Headset"); shadowOf(it).setConnected(true) }
        // Headset comes first although the set lists Speaker first; Headset is both connected and
        // first by name.
        shadowOf(bt).setBondedDevices(setOf(a, b))
        // Back leaves the Wi-Fi detail, so the Bluetooth list opens from the main panel.
        p.find("Back").performClick()
        p.find("Bluetooth list").performClick()
        assertEquals(listOf("Headset", "Speaker"), p.texts().filter { it in setOf("Headset", "Speaker") })
    }

    @Test
    fun connectGoesThroughServiceAndBlocksTaps() {
        Host.connectServices()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wm = app.getSystemService(WifiManager::class.java)
        wm.isWifiEnabled = true
        // One open network whose capabilities carry no WPA entry.
        shadowOf(wm).setScanResults(listOf(ScanResult().apply { SSID = "Cafe"; level = -50; capabilities = "[ESS]" }))
        val panel = QuickPanel(app, false)
        panel.show()
        // Opens the Wi-Fi detail directly; lookups below use panel.body rather than the dialog
        // window.
        panel.wifiDetail()
        (panel.body.text("Cafe").parent as View).performClick()
        panel.body.text("Connect").performClick()
        // The connect runs in the service; meanwhile a tile tap does nothing.
        assertTrue(panel.busy)
        // The row is held now because its label later changes from Connecting… back to Connect,
        // and the row is checked again then.
        val row = panel.body.text("Connecting…").parent as View
        panel.body.find("Back").performClick()
        panel.body.find("Wi-Fi").performClick()
        // Wi-Fi still being on shows the tile tap made during the connect was ignored.
        assertTrue(wm.isWifiEnabled)
        // No system UI here: the service reports the failure and the row offers Connect again.
        Home.until { !panel.busy }
        assertTrue("Connect" in row.texts())
    }

    @Test
    fun slidersSetBrightnessAndVolume() {
        val p = panel()
        // Takes the first two SeekBars in view order: brightness, then volume.
        val (light, sound) = Home.views(p).filterIsInstance<SeekBar>()
        val right = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Falls back to 128 when brightness was never set; one right-key press must then lift it
        // above that.
        val b = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        light.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right)
        assertTrue(Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS) > b)
        val am = app.getSystemService(AudioManager::class.java)
        val v = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        sound.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right)
        // One right-key press raises the music stream by exactly one step, for example from 5 to
        // 6.
        assertEquals(v + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
