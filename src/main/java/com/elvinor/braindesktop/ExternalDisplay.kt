/*
 * Keeps one desktop activity running on each external display while the extend preference is on.
 * register installs a listener that reruns sync whenever a display is added or removed. sync
 * compares the displays that should host a desktop with those already hosting one in windows,
 * finishes the extra activities and launches the missing ones.
 */
package com.elvinor.braindesktop

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display

/**
 * Extend the desktop onto external displays by putting an instance of
 * [ExternalDesktopActivity] on each one via its launch display id.
 * Keeps itself in sync as displays attach/detach.
 */
object ExternalDisplay {
    /**
     * sync reads this set to find which display ids already host a desktop, using the display that
     * each activity's window manager reports.
     */
    val windows = mutableSetOf<ExternalDesktopActivity>()

    fun register(c: Context) {
        // Using the application context stops the listener from holding on to the activity that
        // called register, and the main-looper handler delivers display callbacks on the main
        // thread.
        val app = c.applicationContext
        app.getSystemService(DisplayManager::class.java)
            .registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(id: Int) = changed(app)
                override fun onDisplayRemoved(id: Int) = changed(app)
                override fun onDisplayChanged(id: Int) = Unit
            }, Handler(Looper.getMainLooper()))
    }

    /** A display came or went: the desktops follow, and so does presentation mode (its display-set
     *  hook) with whether a monitor is connected. */
    private fun changed(c: Context) {
        sync(c)
        PresentationMode.externalDisplays(c, monitors(c).isNotEmpty())
    }

    /** Real external presentation displays (the DEFAULT one is the device's own). */
    private fun monitors(c: Context): List<Int> =
        c.getSystemService(DisplayManager::class.java).displays.filter { disp ->
            disp.displayId != Display.DEFAULT_DISPLAY && runCatching {
                // getType is looked up by reflection; if the lookup or the call throws, getOrElse
                // falls back to counting any display that has the presentation flag.
                val t = Display::class.java.getMethod("getType").invoke(disp) as Int
                t in 2..4 // EXTERNAL / WIFI / OVERLAY
            }.getOrElse { disp.flags and Display.FLAG_PRESENTATION != 0 }
        }.map { it.displayId }

    fun sync(c: Context) {
        val want = if (Prefs.externalDisplay(c) == "extend") monitors(c) else emptyList()
        val have = windows.map { it.windowManager.defaultDisplay.displayId }
        windows.filter { it.windowManager.defaultDisplay.displayId !in want }
            .forEach { it.finish() }
        // A failed launch is swallowed, so that display is simply tried again on the next sync.
        want.filter { it !in have }.forEach { displayId ->
            runCatching {
                c.startActivity(
                    Intent(c, ExternalDesktopActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
                )
            }
        }
    }
}
