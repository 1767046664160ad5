/*
 * Test helpers for the home screen: start MainActivity as the system does (the update check asks
 * a local stand-in), run the main looper until a condition holds, and find and press the rows of
 * the open popup menus and dialogs. Each test is a new process to the app, but the JVM keeps
 * FileProvider's cache of folders, which Robolectric moves for every test: start empties it.
 */
package com.elvinor.braindesktop

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.TextView
import androidx.core.content.FileProvider
import example.updates.UpdateServer
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Home {
    /** Starts the home and waits until its apps are loaded. */
    fun start(): MainActivity = UpdateServer(BuildConfig.VERSION_NAME).use { updates ->
        System.setProperty("braindesktop.update_url", updates.url)
        MainActivity.cachedApps = null
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1000)                                   // past the icon-hold guard
        until { MainActivity.cachedApps != null }
        a
    }

    fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (and lets background work finish) until [done]. */
    fun until(done: () -> Boolean) {
        repeat(300) {
            idle(50)
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Every view of every window, popups and dialogs included. */
    fun views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        WindowInspector.getGlobalWindowViews().forEach { walk(it) }
        return out
    }

    fun text(label: String): TextView? = views().lastOrNull { it is TextView && it.text.toString() == label } as TextView?

    /** Presses the row or button labelled [label]. */
    fun press(label: String) {
        (text(label) ?: error("no \"$label\" shown")).performClick()
        idle()
    }
}
