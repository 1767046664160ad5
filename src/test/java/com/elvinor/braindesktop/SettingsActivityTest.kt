/*
 * Settings as the taskbar opens it: the pages and the search, the personalization rows that change
 * what the desktop and taskbar read, the shortcut editor (it stores what WinKeyService runs), and
 * the rules the shortcut dialog and the settings store rest on; the system rows that reach the
 * running TaskbarService and the system settings.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.WindowManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun disconnect() = Host.endServices()

    /** Opens Settings as the taskbar's button does. */
    private fun open(): SettingsActivity {
        Taskbar.openSettings(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun View.all(pred: (View) -> Boolean) = Home.views(this).filter(pred)

    private fun View.text(t: String) = all { it is TextView && it.text.toString() == t }.first()

    /** The settings row titled [title]. */
    private fun SettingsActivity.row(title: String) =
        window.decorView.all { it.id == R.id.rowTitle && (it as TextView).text == title }.single().parent.parent as View

    /** Taps the option or tile labelled [label] in a row. */
    private fun View.tap(label: String) = (text(label).parent as View).performClick()

    private fun View.switch() = all { it is SwitchCompat }.single() as SwitchCompat

    private fun pickMenu(label: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == label }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun key(code: Int, meta: Int) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)

    /** Fills the open shortcut dialog and presses Save. */
    private fun shortcutDialog(press: KeyEvent, action: Int, target: String = ""): AlertDialog {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val root = d.window!!.decorView
        root.all { it is TextView && it.isFocusable && it !is EditText && it !is Button }.first().dispatchKeyEvent(press)
        (root.all { it is Spinner }.single() as Spinner).setSelection(action)
        (root.all { it is EditText }.single() as EditText).setText(target)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return d
    }

    @Test
    fun opensFromTaskbarWithPagesAndSearch() {
        val a = open()
        val system = a.findViewById<View>(R.id.pageSystem)
        val personalize = a.findViewById<View>(R.id.pagePersonalize)
        assertTrue(system.isShown && a.row("Keyboard shortcuts").isShown)
        a.findViewById<View>(R.id.navPersonalize).performClick()
        assertTrue(personalize.isShown && a.row("Wallpaper").isShown && !system.isShown)
        a.findViewById<View>(R.id.navAbout).performClick()
        assertTrue(a.row(a.getString(R.string.app_name)).isShown && !personalize.isShown)
        // The search shows matching rows of every page, and only those.
        val search = a.findViewById<EditText>(R.id.settingsSearch)
        search.setText("OPACITY")
        assertTrue(a.row("Taskbar opacity").isShown)
        assertFalse(a.row("Wallpaper").isShown || a.row("Keyboard shortcuts").isShown)
        search.setText("")
        assertTrue(a.row(a.getString(R.string.app_name)).isShown && !a.row("Taskbar opacity").isShown)
    }

    @Test
    fun personalizationRowsChangeWhatDesktopAndTaskbarRead() {
        val a = open()
        a.row("Wallpaper").tap("Night")
        assertEquals(Wallpaper.WIN_NIGHT, Prefs.wallpaper(app))
        a.row("Desktop style").tap("macOS")
        assertEquals("mac", Prefs.desktopStyle(app))
        a.row("Wallpaper").tap("Dusk")              // the tiles now follow the style
        assertEquals(Wallpaper.MAC_DUSK, Prefs.wallpaper(app))
        a.row("Start button icon").all { it is Button }.single().performClick()
        pickMenu("Windows")
        assertEquals("windows", Prefs.startIcon(app))
        val opacity = a.row("Taskbar opacity").all { it is SeekBar }.single() as SeekBar
        shadowOf(opacity).onSeekBarChangeListener.onProgressChanged(opacity, 45, true)
        assertEquals(75, Prefs.taskbarOpacity(app))
        a.row("Search").tap("Search icon only")
        assertEquals("icon", Prefs.taskbarSearch(app))
        a.row("Taskbar over apps").switch().performClick()
        assertTrue(Prefs.taskbarAlways(app))
        val scale = a.row("Scale").all { it is SeekBar }.single() as SeekBar
        scale.progress = 8
        shadowOf(scale).onSeekBarChangeListener.onStopTrackingTouch(scale)
        assertEquals(110, Prefs.scale(app))
    }

    @Test
    fun shortcutEditorAddsAShortcutAndRefusesAConflict() {
        val a = open()
        val ctrlK = key(KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        a.row("Keyboard shortcuts").text("Add shortcut").performClick()
        val added = shortcutDialog(ctrlK, action = 2, target = "https://example.com")
        assertFalse(added.isShowing)
        assertEquals(listOf(Shortcuts.Item(KeyEvent.KEYCODE_K, Shortcuts.CTRL, "url", "https://example.com", true)),
            Shortcuts.list(app))
        assertTrue(a.row("Open https://example.com").isShown)
        // Its switch turns it off: stored, and no longer run, while it still claims its combo.
        a.row("Open https://example.com").switch().performClick()
        assertFalse(Shortcuts.list(app).single().enabled)
        assertEquals(null, Shortcuts.find(app, ctrlK, false))
        // The same combo again is refused and the dialog stays open.
        a.row("Keyboard shortcuts").text("Add shortcut").performClick()
        val refused = shortcutDialog(ctrlK, action = 2, target = "https://example.org")
        assertTrue(refused.isShowing)
        assertEquals("Already used by \"Open https://example.com\"", ShadowToast.getTextOfLatestToast())
        assertEquals(1, Shortcuts.list(app).size)
    }

    @Test
    fun shortcutDialogRules() {
        val a = open()
        val add = { a.row("Keyboard shortcuts").text("Add shortcut").performClick() }
        // No Ctrl, Alt or Win: plain typing is never a shortcut.
        add(); assertTrue(shortcutDialog(key(KeyEvent.KEYCODE_K, 0), action = 2, target = "x.org").isShowing)
        // A combo the system reserves.
        add(); shortcutDialog(key(KeyEvent.KEYCODE_E, KeyEvent.META_META_ON), action = 2, target = "x.org")
        assertEquals("Win+E opens File Explorer", ShadowToast.getTextOfLatestToast())
        // A url action without a target.
        add(); assertTrue(shortcutDialog(key(KeyEvent.KEYCODE_J, KeyEvent.META_ALT_ON), action = 2).isShowing)
        assertTrue(Shortcuts.list(app).isEmpty())
        // A builtin is stored under its name; editing a row keeps its own combo and replaces it.
        add(); shortcutDialog(key(KeyEvent.KEYCODE_J, KeyEvent.META_ALT_ON), action = 3)
        assertEquals(Shortcuts.Item(KeyEvent.KEYCODE_J, Shortcuts.ALT, "builtin", "files", true), Shortcuts.list(app).single())
        a.row("File Explorer").performClick()
        shortcutDialog(key(KeyEvent.KEYCODE_J, KeyEvent.META_ALT_ON), action = 4)
        assertEquals("start", Shortcuts.list(app).single().target)
    }

    @Test
    fun prefsClampAndFollowTheStyle() {
        Prefs.setScale(app, 200); Prefs.setTaskbarOpacity(app, 10); Prefs.setTaskbarHeightDp(app, 120)
        assertEquals(listOf(175, 30, 96), listOf(Prefs.scale(app), Prefs.taskbarOpacity(app), Prefs.taskbarHeightDp(app)))
        // Without a chosen wallpaper the desktop shows the style's own.
        Prefs.setDesktopStyle(app, "ubuntu")
        assertEquals(Wallpaper.UBUNTU, Prefs.wallpaper(app))
        // The file manager's grid setting only decides while no view was picked there.
        Prefs.setFmGrid(app, true)
        assertEquals("medium", Prefs.fmView(app))
        Prefs.setFmView(app, "details")
        assertEquals("details", Prefs.fmView(app))
    }

    @Test
    fun systemRowsReachTheRunningServiceAndSystemSettings() {
        Host.connectServices()
        Taskbar.openSettings(app)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val a = controller.get()
        a.row("Taskbar over apps").switch().performClick()
        assertTrue(TaskbarService.running)
        a.row("Taskbar over apps").switch().performClick()
        assertFalse(TaskbarService.running)
        // The service holds the chosen orientation over apps.
        a.row("Screen orientation").tap("Landscape")
        val wm = shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl
        assertTrue(wm.views.any { (it.layoutParams as WindowManager.LayoutParams).screenOrientation ==
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
        // The rotation lock waits for "Modify system settings", and is pinned on the way back.
        val cr = app.contentResolver
        val writeSettings = { mode: Int -> shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode) }
        writeSettings(AppOpsManager.MODE_IGNORED)
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1)
        a.row("Rotation lock").switch().performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION))
        writeSettings(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION))
    }
}
