/*
 * The start menu as the home opens it: from the taskbar's start button it lists the installed
 * and built-in apps, filters them by search and launches one; an app's menu pins it, puts it on
 * the desktop and asks to uninstall it (its power button is PromptsTest's); with the overlay
 * permission the Win key opens it in a window of its own over other apps. Then its rules:
 * the promo row stays hidden once closed; Back and a press outside close the menu.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.terminal.TerminalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

/**
 * Under Robolectric each test gets a fresh application; installChess runs before every test, so
 * the list holds Chess beside the built-in apps the tests also look for.
 */
@RunWith(RobolectricTestRunner::class)
class StartMenuTest {
    /**
     * The shadow of the application records every activity the menu starts, and each test reads
     * them in order through nextStartedActivity.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val started = shadowOf(app)

    @Before
    fun installChess() {
        // Chess is registered as an answer to ACTION_MAIN with CATEGORY_LAUNCHER, so a query for
        // launcher activities returns it; its package name is set on both activityInfo and
        // applicationInfo because the pin, desktop and uninstall checks match on
        // org.example.chess.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.chess"
                name = "org.example.chess.Main"
                nonLocalizedLabel = "Chess"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.chess" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    /**
     * Gives the labels in the adapter's data after filtering; shown gives the rows actually laid
     * out, and the tests compare the two before clicking child 0, so the click lands on the
     * filtered app.
     */
    private fun listed(list: RecyclerView) = (list.adapter as AppAdapter).apps.map { it.label }

    /**
     * Reads the appLabel text of each attached child view in layout order; a row that is not laid
     * out yet is not included.
     */
    private fun shown(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.appLabel).text.toString() }

    /**
     * Finds the row by its position among the attached children; without the Home.until check
     * first, indexOf could return -1 and getChildAt(-1) would give null.
     */
    private fun item(list: RecyclerView, label: String): View {
        Home.until { label in shown(list) }
        return list.getChildAt(shown(list).indexOf(label))
    }

    /** Opens the in-home start menu from its button; returns its app list. */
    private fun open(a: MainActivity): RecyclerView {
        a.findViewById<View>(R.id.startButton).performClick()
        Home.idle()
        // Both the menu's visibility and the returned list come from the activity's own layout,
        // not from a separate window.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.startMenu).visibility)
        return a.findViewById(R.id.appList)
    }

    @Test
    fun startMenuListsAppsFiltersAndLaunches() {
        val a = Home.start()
        val list = open(a)
        // Chess comes from installChess; Calculator, File Explorer and Terminal are built in, so
        // the one list holds both kinds.
        Home.until { listed(list).containsAll(listOf("Chess", "Calculator", "File Explorer", "Terminal")) }
        a.findViewById<EditText>(R.id.searchInput).setText("calc")
        // "calc" matches only Calculator out of Chess, Calculator, File Explorer and Terminal, so
        // the adapter and the laid-out rows must both be that one entry.
        Home.until { listed(list) == listOf("Calculator") && shown(list) == listed(list) }
        list.getChildAt(0).performClick()
        assertEquals(CalculatorActivity::class.java.name, started.nextStartedActivity.component?.className)
        Home.idle()
        // Launching an app also closes the menu.
        assertEquals(View.GONE, a.findViewById<View>(R.id.startMenu).visibility)
    }

    @Test
    fun appMenuPinsAddsToDesktopAndUninstalls() {
        val a = Home.start()
        item(open(a), "Chess").performContextClick()
        Home.press("Pin to taskbar")
        assertTrue("org.example.chess" in Prefs.pinnedApps(a))
        // open is called again before each menu item, and it asserts each time that the menu is
        // visible.
        item(open(a), "Chess").performContextClick()
        Home.press("Add to desktop")
        // desktopApps can return null, so the !! makes the test fail there if nothing was stored.
        assertTrue("org.example.chess" in Prefs.desktopApps(a)!!)
        item(open(a), "Chess").performContextClick()
        Home.press("Uninstall")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        // Confirming the dialog starts ACTION_DELETE on a package URI whose scheme-specific part
        // is the package name.
        val delete = started.nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("org.example.chess", delete.data?.schemeSpecificPart)
    }

    @Test
    fun winKeyOpensStartMenuOverOtherApps() {
        // The overlay permission is granted before the home starts.
        ShadowSettings.setCanDrawOverlays(true)
        val a = Home.start()
        // The Win key is sent as a META_LEFT down and up pair, as a keyboard sends it.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT))
        Home.idle()
        // An app list whose root is not the activity's decor view lives in a separate window;
        // exactly one such window must exist.
        val own = Home.views().filter { it.id == R.id.appList && it.rootView != a.window.decorView }
        assertEquals(1, own.size)
        val list = own[0] as RecyclerView
        (list.rootView.findViewById<EditText>(R.id.searchInput)).setText("term")
        Home.until { listed(list) == listOf("Terminal") && shown(list) == listed(list) }
        list.getChildAt(0).performClick()
        assertEquals(TerminalActivity::class.java.name, started.nextStartedActivity.component?.className)
        Home.idle()
        // Launching from that window also removes it.
        assertTrue(Home.views().none { it.id == R.id.appList && it.rootView != a.window.decorView })
    }

    @Test
    fun promoHidesAndBackOrOutsidePressCloses() {
        val a = Home.start()
        open(a)
        val menu = a.findViewById<View>(R.id.startMenu)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.promoSection).visibility)
        a.findViewById<View>(R.id.promoClose).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.promoSection).visibility)
        // Closing the promo also stores that choice, and the second open below relies on it.
        assertFalse(Prefs.promo(a))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Home.idle()
        assertEquals(View.GONE, menu.visibility)
        open(a)
        assertEquals(View.GONE, a.findViewById<View>(R.id.promoSection).visibility)
        val root = a.window.decorView
        val now = SystemClock.uptimeMillis()
        // The press lands two pixels in from the top-right corner of the window, a spot taken as
        // outside the menu.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.width - 2f, 2f, 0))
        Home.idle()
        assertEquals(View.GONE, menu.visibility)
    }
}
