/*
 * The program's start in its host, Robolectric (run by ./start, not by the test suite): creates
 * BrainDesktopApp, serves the update check from a local stand-in, connects the accessibility
 * services that are in the build, starts the activity named by -Dstart.activity (MainActivity by
 * default), runs the main looper for a while and writes the screen to target/screen.png.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import example.updates.UpdateServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")      // a desktop-sized screen
class Start {
    @Test
    fun start() {
        // The update check asks the stand-in on this machine.
        val updates = UpdateServer(BuildConfig.VERSION_NAME)
        System.setProperty("braindesktop.update_url", updates.url)
        Host.connectServices()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val cls = listOf(name, "com.elvinor.braindesktop.$name", "com.elvinor.braindesktop.terminal.$name")
            .firstNotNullOf { runCatching { Class.forName(it) }.getOrNull() }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started ${cls.name}; screen written to ${out.absolutePath}")
        updates.close()
    }
}
