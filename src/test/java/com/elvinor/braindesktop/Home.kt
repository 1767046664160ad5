/*
 * Test helpers for the home screen and the windows over it: start MainActivity as the system does
 * (the update check asks a local stand-in), run the main looper until a condition holds, and find
 * and press the views of the open windows, popup menus and dialogs.
 */
package com.elvinor.braindesktop

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.TextView
import example.updates.UpdateServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Home {
    /** Starts the home and waits until its apps are loaded. */
    fun start(): MainActivity = UpdateServer(BuildConfig.VERSION_NAME).use { updates ->
        System.setProperty("braindesktop.update_url", updates.url)
        MainActivity.cachedApps = null
        Host.newProcess()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1000)                                   // past the icon-hold guard
        until { MainActivity.cachedApps != null }
        a
    }

    fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (and lets work on other threads go on) until [done]. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000       // real time: the host's clock stands still
        while (true) {
            idle(50)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** [v] and every view under it. */
    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Every view of every window, popups and dialogs included. */
    fun views(): List<View> = WindowInspector.getGlobalWindowViews().flatMap { views(it) }

    fun text(label: String): TextView? = views().lastOrNull { it is TextView && it.text.toString() == label } as TextView?

    /** Presses the row or button labelled [label]. */
    fun press(label: String) {
        (text(label) ?: error("no \"$label\" shown")).performClick()
        idle()
    }
}
