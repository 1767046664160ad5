/*
 * Our own windows (J16): the title bar of a built-in window snaps, maximizes, minimizes and
 * closes, and a change of the display size refits the windows open on it; then the geometry
 * rules under both: snapping and cascading in the work area, fitting a window to an app's
 * minimum and locked orientation, and fitting or shrinking a frame into a new work area.
 */
package com.elvinor.braindesktop

import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.elvinor.braindesktop.SvcKit.MAIL
import com.elvinor.braindesktop.SvcKit.app
import com.elvinor.braindesktop.SvcKit.launchBounds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class WindowChromeTest {
    @Before
    fun setUp() {
        SvcKit.reset()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT, true)
    }

    @Test
    fun titleBarSnapsMaximizesMinimizesAndCloses() {
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        fun press(id: Int) = calc.findViewById<View>(id).performClick()
        press(R.id.btnSnapLeft)
        assertEquals(WindowChrome.snapBounds(calc, WindowChrome.Snap.LEFT), launchBounds(calc))
        press(R.id.btnSnapRight)
        assertEquals(WindowChrome.snapBounds(calc, WindowChrome.Snap.RIGHT), launchBounds(calc))
        press(R.id.btnMax)                     // a full-screen window goes back to its window size
        assertEquals(WindowChrome.defaultBounds(calc, WindowChrome.Kind.CALC), launchBounds(calc))
        press(R.id.btnMin)
        assertEquals(MainActivity::class.java.name, shadowOf(calc).nextStartedActivity.component?.className)
        press(R.id.btnClose)
        assertTrue(calc.isFinishing)
    }

    @Test
    fun displaySizeChangeRefitsOpenWindows() {
        SvcKit.install(MAIL, "Mail")
        Taskbar.open(app, Taskbar.appInfo(app, MAIL)!!)
        Prefs.setOpenMaximized(app, false)
        Taskbar.launch(app, Taskbar.runningApp(MAIL)!!, Rect(700, 100, 1200, 600), false)
        shadowOf(app).clearNextStartedActivities()
        fun turn(qualifiers: String, ms: Long) {
            ShadowDisplayManager.changeDisplay(0, qualifiers)
            app.onConfigurationChanged(app.resources.configuration)   // as the system tells the app
            Home.idle(ms)
        }
        turn("w800dp-h1280dp", 2_000)
        val refit = launchBounds()!!
        val work = WindowChrome.workArea(app)
        assertEquals(Rect(300, 100, 800, 600), refit)
        assertTrue(work.contains(refit))
        // a change while the windows are relaunched, with none to move then, still lets a later
        // launch be recorded
        turn("w1280dp-h800dp", 800)
        Taskbar.minimized.add(MAIL)
        turn("w800dp-h1280dp", 2_000)
        shadowOf(app).clearNextStartedActivities()
        Taskbar.launch(app, Taskbar.runningApp(MAIL)!!, Rect(0, 100, 500, 600), false)
        val launched = launchBounds()
        shadowOf(app).clearNextStartedActivities()
        turn("w1280dp-h800dp", 2_000)
        assertEquals(launched, launchBounds())
    }

    @Test
    fun windowGeometryRules() {
        val area = WindowChrome.workArea(app)
        assertEquals(800 - WindowChrome.taskbarHeight(app), area.bottom)
        assertEquals(WindowChrome.snapBounds(app, WindowChrome.Snap.LEFT).right,
            WindowChrome.snapBounds(app, WindowChrome.Snap.RIGHT).left)
        // cascading steps 24 px and starts over every six windows
        val first = WindowChrome.defaultBounds(app, WindowChrome.Kind.APP, 2)
        assertEquals(24, WindowChrome.defaultBounds(app, WindowChrome.Kind.APP, 3).left - first.left)
        assertEquals(first, WindowChrome.defaultBounds(app, WindowChrome.Kind.APP, 8))
        // an app's minimum grows the window around its centre, inside the work area
        assertEquals(Rect(0, 75, 500, 325), FreeformLauncher.fitMin(Rect(100, 100, 400, 300), Point(500, 250), Rect(0, 0, 1080, 720)))
        // a portrait-locked app gets a portrait window scaled into the area
        assertArrayEquals(intArrayOf(250, 0, 550, 600),
            FreeformLauncher.oriented(intArrayOf(0, 0, 800, 400), intArrayOf(0, 0, 1000, 600), true))
        // a frame keeps its size where it fits and moves in; a maximized one takes the area
        val work = intArrayOf(0, 80, 1080, 1920)
        assertArrayEquals(intArrayOf(0, 80, 1080, 1280), WindowRefit.fit(false, intArrayOf(0, 0, 2000, 1200), work))
        assertArrayEquals(work, WindowRefit.fit(true, intArrayOf(5, 5, 10, 10), work))
        assertArrayEquals(intArrayOf(0, 250, 1000, 750), WindowRefit.shrink(intArrayOf(0, 0, 2000, 1000), intArrayOf(0, 0, 1000, 2000)))
        // spilling past the screen is an overflow; the screen itself and a letterbox are not
        val screen = intArrayOf(0, 0, 1080, 1920)
        assertTrue(WindowRefit.overflows(intArrayOf(500, 100, 1500, 900), screen, work))
        assertFalse(WindowRefit.overflows(screen, screen, work))
        assertFalse(WindowRefit.overflows(intArrayOf(140, 0, 940, 1920), screen, work))
    }
}
