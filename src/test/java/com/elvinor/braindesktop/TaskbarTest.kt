/*
 * The in-home taskbar (J4) on the home screen: the tray's time, battery, network and volume and
 * the clock's calendar, and a running tile's window menu; then the rules of the shared tile list
 * that every bar draws from.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.widget.CalendarView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.elvinor.braindesktop.SvcKit.MAIL
import com.elvinor.braindesktop.SvcKit.MAPS
import com.elvinor.braindesktop.SvcKit.app
import com.elvinor.braindesktop.SvcKit.launchBounds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Robolectric supplies the Android framework, so views, broadcasts, system services and popup
 * menus run on the JVM and their shadows can be set and read.
 */
@RunWith(RobolectricTestRunner::class)
class TaskbarTest {
    @Before
    fun setUp() {
        // Resetting first keeps a tile, pin or minimize mark from one test out of the next.
        SvcKit.reset()
        // Tiles are found by their contentDescription, so pick() and the window menu test match on
        // these labels, "Mail" and "Maps".
        SvcKit.install(MAIL, "Mail")
        SvcKit.install(MAPS, "Maps")
    }

    private fun home(): Activity = Home.start()

    @Test
    fun trayShowsTimeBatteryNetworkAndVolumeAndTheClockOpensTheCalendar() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A Wi-Fi network with internet capability is what makes the tray's network description
        // read "Internet access".
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The pattern gives two lines, time over date, and the text is taken before Home starts,
        // so the check can accept this minute or the next.
        val time = SimpleDateFormat("HH:mm\ndd-MM-yyyy", Locale.ENGLISH)
        val before = time.format(Date())
        val home = home()
        val am = home.getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Half of the maximum, worked out with integer division; the broadcast that follows lets
        // the tray pick up the new volume.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        // The tray shows level over scale as a percentage, so 37 of 50 traces to 74%.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
        Home.idle(100)
        val clock = home.findViewById<TextView>(R.id.clock)
        assertTrue(clock.text.toString() in setOf(before, time.format(Date())))      // a minute may turn meanwhile
        assertEquals("Battery: 74%", home.findViewById<android.view.View>(R.id.trayBattery).contentDescription)
        assertEquals("Internet access", home.findViewById<android.view.View>(R.id.trayNet).contentDescription)
        // The tray's integer maths is repeated here; with a maximum of 15, for example, 15 / 2 = 7
        // and 7 * 100 / 15 = 46, so "Speakers: 46%".
        assertEquals("Speakers: ${max / 2 * 100 / max}%", home.findViewById<android.view.View>(R.id.trayVolume).contentDescription)
        clock.performClick()
        val calendar = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(calendar.isShowing)
        // Home.views walks the dialog's view tree, so the check passes wherever the CalendarView
        // sits in it.
        assertTrue(Home.views(calendar.window!!.decorView).any { it is CalendarView })
    }

    /** Long-presses the tile labelled label and picks the window menu item named item. */
    private fun pick(home: Activity, label: String, item: String) {
        val tiles = home.findViewById<LinearLayout>(R.id.runningApps)
        (0 until tiles.childCount).map { tiles.getChildAt(it) }.single { it.contentDescription == label }.performLongClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val i = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.single { it.title == item }
        // The listener is called directly through the shadow, since the popup is never really
        // shown or tapped.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(i)
    }

    @Test
    fun windowMenuSnapsMaximizesPinsAndTurns() {
        // With freeform window management on, the menu offers Snap and Maximize.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT, true)
        val home = home()
        // !! fails the test at once if Mail has no app info.
        Taskbar.open(home, Taskbar.appInfo(home, MAIL)!!)
        // Clearing drops the activity Taskbar.open started, so only what the menu picks start is
        // left.
        shadowOf(home).clearNextStartedActivities()
        pick(home, "Mail", "Snap left")
        assertEquals(WindowChrome.snapBounds(home, WindowChrome.Snap.LEFT), launchBounds(home))
        pick(home, "Mail", "Maximize")
        assertEquals(WindowChrome.workArea(home), launchBounds(home))
        pick(home, "Mail", "Pin to taskbar")
        // Pinning stores the package name, so the list holds MAIL and not the label.
        assertEquals(listOf(MAIL), Prefs.pinnedApps(home))
        // without freeform windows the menu turns the app instead
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT, false)
        Prefs.setFreeformWindows(home, false)
        pick(home, "Mail", "Orientation: Auto")
        pick(home, "Mail", "Orientation: Landscape")
        assertEquals("portrait", Prefs.appOrientation(home, MAIL))
    }

    @Test
    fun tilesStayWhileFreshOrMinimizedAndGoWhenTheirWindowsDo() {
        // Both tiles come back in the order the visible set gave them.
        Taskbar.syncVisible(app, setOf(MAIL, MAPS), false)
        assertEquals(listOf(MAIL, MAPS), Taskbar.runningApps().map { it.packageName })
        Taskbar.syncVisible(app, emptySet(), true)          // windows hidden: nothing goes
        assertEquals(2, Taskbar.runningApps().size)
        // Marks Maps minimized, one of the two ways a tile with no visible window is kept.
        Taskbar.lmoMinimized(MAPS)
        // Mail has just been launched, which starts its grace time and keeps its tile for now.
        Taskbar.launch(app, Taskbar.appInfo(app, MAIL)!!, Rect(0, 0, 500, 500), false)
        Taskbar.syncVisible(app, emptySet(), false)         // just opened, minimized: kept
        assertEquals(2, Taskbar.runningApps().size)
        // the minimize is saved for the next start, though the tiles stayed the same
        assertEquals(setOf(MAPS), Prefs.prefs(app).getStringSet("taskbar_lmo_hidden", null))
        Home.idle(4_500)
        Taskbar.syncVisible(app, emptySet(), false)         // the open's grace is over
        // Once the grace is over, Mail has no window and no minimize mark, so it goes; Maps stays
        // as minimized.
        assertEquals(listOf(MAPS), Taskbar.runningApps().map { it.packageName })
        // a label that recents no longer shows drops the tile with its marks, builtins never
        Taskbar.closedByLabel(setOf("My Maps"))
        assertFalse(Taskbar.isRunning(MAPS) || Taskbar.isMinimized(MAPS))
        // A builtin is put straight into the running map, keyed by its package name "files", under
        // the label "Files".
        Taskbar.running["files"] = AppInfo("Files", "files", app.getDrawable(R.drawable.ic_start)!!, "files")
        Taskbar.closedByLabel(setOf("Files"))
        Taskbar.clearedRecents()
        // Neither a matching label nor cleared recents removed the builtin.
        assertTrue(Taskbar.isRunning("files"))
    }
}
