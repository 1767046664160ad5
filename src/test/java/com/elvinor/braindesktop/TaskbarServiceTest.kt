/*
 * The taskbar over other apps (J5), with TaskbarService connected as the device connects it: the
 * overlay bar, app windows becoming tiles and closing through the service, tile presses; then the
 * rules underneath: auto-hide peek, recents feeding the tiles, orientation and the LMO windows.
 * (Its answer to the Win key is WinKeyServiceTest's.)
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import com.elvinor.braindesktop.SvcKit.MAIL
import com.elvinor.braindesktop.SvcKit.MAPS
import com.elvinor.braindesktop.SvcKit.app
import com.elvinor.braindesktop.SvcKit.node
import com.elvinor.braindesktop.SvcKit.show
import com.elvinor.braindesktop.SvcKit.window
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TaskbarServiceTest {
    /**
     * Ending the services after each test keeps a connected service from carrying over into the
     * next one.
     */
    @After
    fun disconnect() = Host.endServices()

    /**
     * The screen bounds are 1080 by 1920; half is an 800 by 1000 window placed inside them.
     */
    private val screen = Rect(0, 0, 1080, 1920)
    private val half = Rect(100, 200, 900, 1200)
    /**
     * The framework resource names the recents component in package/class form, and only the
     * package before the slash is kept; it is read lazily when a test first needs it.
     */
    private val recents by lazy { Resources.getSystem().let { r ->
        r.getString(r.getIdentifier("config_recentsComponentName", "string", "android")).substringBefore('/') } }

    /**
     * These are the views added through the application's WindowManager, which is where the
     * service's overlays appear under Robolectric.
     */
    private fun views() = (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        as ShadowWindowManagerImpl).views

    private fun connect(): TaskbarService {
        // The always-show preference is set before connecting so that the service puts up its bar.
        Prefs.setTaskbarAlways(app, true)
        Host.connectServices()
        return TaskbarService.instance!!
    }

    @Before
    fun setUp() {
        SvcKit.reset()
        SvcKit.install(MAIL, "Mail")
        SvcKit.install(MAPS, "Maps")
    }

    @Test
    fun overlayBarShowsOverApps() {
        val svc = connect()
        assertTrue(TaskbarService.running)
        val bar = views().filterIsInstance<TaskbarOverlayBox>().single()
        assertEquals(View.VISIBLE, bar.getChildAt(0).visibility)
        // 48 dp in pixels: density 1 gives 48, density 2 gives 96.
        assertEquals((48 * app.resources.displayMetrics.density).toInt(), svc.shownHeight)
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            (bar.layoutParams as WindowManager.LayoutParams).type)
    }

    @Test
    fun appWindowAddsItsTileAndClosingThroughTheServiceRemovesIt() {
        val svc = connect()
        val mail = window(MAIL, 7, half, true)
        show(svc, mail)
        val tile = Taskbar.runningApp(MAIL)
        assertNotNull(tile)
        // the window's caption close button: pressing it closes the window
        val close = node(MAIL, null, "android:id/close_window")
        // Performing the caption's action stands for the window closing, so the listener clears
        // all reported windows.
        shadowOf(close).setOnPerformActionListener { _, _ -> shadowOf(svc).setWindows(emptyList()); true }
        shadowOf(svc).setWindows(listOf(window(MAIL, 7, half, true, close)))
        Taskbar.close(app, tile!!)
        Home.until { !Taskbar.isRunning(MAIL) }
        // without a caption, its task is dismissed in recents
        show(svc, window(MAPS, 8, half, true))
        // A recents task is found by its content description, "Maps", and it offers a dismiss
        // action.
        val task = node(null, "Maps").apply { addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS) }
        shadowOf(task).setOnPerformActionListener { _, _ -> shadowOf(svc).setWindows(emptyList()); true }
        Taskbar.close(app, Taskbar.runningApp(MAPS)!!)
        // Closing an app that has no caption first opens recents; only after that does the recents
        // window holding the task appear.
        Home.until { AccessibilityService.GLOBAL_ACTION_RECENTS in shadowOf(svc).globalActionsPerformed }
        shadowOf(svc).setWindows(listOf(window(recents, 1, screen, true, node(recents, null, null, task))))
        Home.until { !Taskbar.isRunning(MAPS) }
    }

    @Test
    fun tilePressRaisesTheAppOrShowsTheDesktopWhenInFront() {
        val svc = connect()
        // Mail is focused and in front; Maps is open behind it at full screen.
        show(svc, window(MAIL, 7, half, true), window(MAPS, 8, screen))
        val mail = Taskbar.runningApp(MAIL)!!
        val maps = Taskbar.runningApp(MAPS)!!
        val shadowApp = shadowOf(app)
        // Clears the activities already started, so the next reads see only what activate starts.
        shadowApp.clearNextStartedActivities()
        Taskbar.activate(app, mail)            // in front: the desktop
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        Taskbar.activate(app, maps)            // behind: raised
        val raised = shadowApp.nextStartedActivity
        assertEquals(MAPS, raised.component?.packageName)
        assertTrue(raised.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // a second press at once is taken as the same tap
        Taskbar.activate(app, maps)
        // A second activate right after the first starts nothing.
        assertEquals(null, shadowApp.nextStartedActivity)
    }

    @Test
    fun autoHiddenBarPeeksWhileTouchedThenCollapses() {
        Prefs.setTaskbarAutoHide(app, true)
        val svc = connect()
        val box = views().filterIsInstance<TaskbarOverlayBox>().single()
        val strip = svc.shownHeight
        // When auto-hidden, the bar shows only a thin strip.
        assertTrue(strip < 48)
        val t = SystemClock.uptimeMillis()
        // Touching the strip at y = 1 opens the peek.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 1f, 0))
        assertTrue(svc.peek)
        assertTrue(svc.shownHeight > strip)
        Home.idle(4_000)
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5f, 1f, 0))
        // The move at 4 s restarts the collapse timer: at 8 s from the first touch the bar is
        // still peeking, and by 9.5 s, which is 5.5 s after the move, it has collapsed.
        Home.idle(4_000)                      // the touch moved the collapse on
        assertTrue(svc.peek)
        Home.idle(1_500)
        assertFalse(svc.peek)
        assertEquals(strip, svc.shownHeight)
    }

    @Test
    fun recentsAddMinimizedTilesAndDropClosedAndClearedOnes() {
        val svc = connect()
        // Builds a recents window whose root holds one node per label, with each label set as its
        // content description.
        fun recentsShowing(vararg labels: String) = show(svc,
            window(recents, 1, screen, true, node(recents, null, null, *labels.map { node(null, it) }.toTypedArray())))
        recentsShowing("Mail", "Maps")
        assertTrue(svc.recentsOpen)
        // Apps that appear in recents count as running, and Mail also counts as minimized.
        assertTrue(Taskbar.isRunning(MAIL) && Taskbar.isMinimized(MAIL) && Taskbar.isRunning(MAPS))
        recentsShowing("Maps")                  // Mail swiped away
        assertFalse(Taskbar.isRunning(MAIL))
        assertTrue(Taskbar.isRunning(MAPS))
        recentsShowing()                        // cleared
        assertFalse(Taskbar.isRunning(MAPS))
    }

    @Test
    fun orientationOfTheAppInFrontIsHeldByAnOverlay() {
        val svc = connect()
        Prefs.setAppOrientation(app, MAPS, "landscape")
        show(svc, window(MAPS, 8, screen, true))
        // Exactly one overlay view holds an orientation, and it is the sensor-landscape form of
        // Maps' "landscape" setting.
        val lp = views().map { it.layoutParams as WindowManager.LayoutParams }
            .single { it.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, lp.screenOrientation)
        show(svc, window(MAIL, 7, screen, true))   // Mail follows the device
        assertTrue(views().none { (it.layoutParams as WindowManager.LayoutParams).screenOrientation ==
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
    }

    @Test
    fun lmoWindowsAreFoundByLabelAndPressedByTheirControls() {
        val svc = connect()
        val pressed = ArrayList<String>()
        // Each control is a clickable node with a freeform view id, and its listener records which
        // id was pressed.
        fun control(id: String) = node("com.libremobileos.freeform", null, "com.libremobileos.freeform:id/$id").also { n ->
            shadowOf(n).setOnPerformActionListener { _, _ -> pressed.add(id); true } }
        show(svc, window(MAIL, 7, screen),
            window("com.libremobileos.freeform", 20, half, false, node(null, null, null).apply { text = "Maps" },
                control("maximizeView"), control("minimizeView")))
        assertTrue(svc.inLmo(MAPS))
        assertFalse(svc.inLmo(MAIL))
        assertEquals(listOf("maximizeView"), pressed)   // a new LMO window opens maximized
        pressed.clear()
        // On a maximized window, toggling presses maximizeView again; minimizing presses
        // minimizeView and marks Maps as minimized in the taskbar.
        svc.lmoToggle(MAPS) {}
        svc.lmoMinimize(MAPS)
        assertEquals(listOf("maximizeView", "minimizeView"), pressed)
        assertTrue(Taskbar.isMinimized(MAPS))
        // our own window taking focus under it lowers it too
        svc.lowerLmo(Rect(0, 0, 500, 500))
        assertEquals("minimizeView", pressed.last())
    }
}
