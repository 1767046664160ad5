/*
 * Keeps a shut-down flag as a file in app storage, cached in a volatile field, and switches the
 * desktop between on and off. confirm asks the user and then calls run. run creates the file,
 * turns the auto bars off, refreshes the taskbar service's window, orientation and keyboard, and
 * then leave starts another home app, either directly or through Taskbar.closeAll. clear reverses
 * the flag and refreshes the taskbar only when a file was actually deleted. The cache is updated
 * before each taskbar refresh, so isOn already returns the new value when that refresh runs.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import java.io.File

/** Shut down: a flag file that marks Brain Desktop as switched off, and the
 *  steps that hand the device back to another home app. */
object ShutDown {
    /** true / false / null = on-disk not yet read. */
    @Volatile private var on: Boolean? = null

    /**
     * Lives in the app's private files directory, so it persists across process restarts; the
     * file's existence alone is the flag, and it stays empty.
     */
    private fun flag(c: Context) = File(c.filesDir, "shut_down")

    /** Cached read of the flag. */
    fun isOn(c: Context): Boolean = on ?: onDisk(c).also { on = it }

    /** The raw on-disk truth, past a still-warm cache. */
    fun onDisk(c: Context) = flag(c).exists()

    /** Clears the flag; when a flag file was removed, the taskbar refreshes. */
    fun clear(c: Context) {
        // Set before the delete, so isOn reports off even when there was no file or the delete
        // fails.
        on = false
        if (flag(c).delete()) TaskbarService.instance?.apply {
            refreshWindow()
            applyOrientation()
            applyKeyboard()
        }
    }

    /** Asks before shutting down, optionally closing the open apps too. */
    fun confirm(c: Context) {
        // A one-element array lets the checkbox listener change the choice that the positive
        // button reads later.
        val close = booleanArrayOf(false)
        AlertDialog.Builder(c)
            .setTitle("Shut down Brain Desktop?")
            .setMultiChoiceItems(arrayOf<CharSequence>("Also close the open apps"), close) { _, _, on ->
                close[0] = on
            }
            .setPositiveButton("Shut down") { _, _ -> run(c.applicationContext, close[0]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .run {
                // Without an activity to own it, the dialog needs its own window type.
                if (c !is Activity) window?.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
                try { show() } catch (_: WindowManager.BadTokenException) {
                    // The dialog can't be shown: shut down without closing apps.
                    run(c.applicationContext, false)
                }
            }
    }

    /** Sets the flag, hides the auto bars, refreshes the taskbar and leaves for
     *  another home app, after closing the open apps when asked to. */
    fun run(c: Context, closeApps: Boolean) {
        // A failure to create the file is ignored; the cached flag is still set, so isOn reports
        // on for this process while onDisk may still read false.
        try { flag(c).createNewFile() } catch (_: Throwable) {}
        on = true
        autoBars(c, false)
        TaskbarService.instance?.let {
            it.refreshWindow()
            it.applyOrientation()
            it.applyKeyboard()
        }
        // When closing apps, leave is handed to closeAll as a callback rather than called here.
        if (closeApps) Taskbar.closeAll(c) { leave(c) } else leave(c)
    }

    /** With [Prefs.autoBars] on, sets both the taskbar and the App Bar prefs to
     *  [use] when either differs, then refreshes the taskbar on the main looper. */
    fun autoBars(c: Context, use: Boolean) {
        // Does nothing when the auto-bars pref is off, and skips the writes when both prefs
        // already match, e.g. use=false with both already false.
        if (!Prefs.autoBars(c)) return
        if (Prefs.taskbarAlways(c) == use && Prefs.appBar(c) == use) return
        Prefs.setTaskbarAlways(c, use)
        Prefs.setAppBar(c, use)
        // Posted to the main looper so the taskbar refresh runs on the main thread, whichever
        // thread called this.
        Handler(Looper.getMainLooper()).post {
            TaskbarService.instance?.refreshWindow()
            Taskbar.refreshAlignment()
        }
    }

    /** Starts another home app, or the home settings when there is none. */
    internal fun leave(c: Context) {
        val launcher = c.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_ALL)
            .filter { it.activityInfo.packageName !in listOf(c.packageName, "com.android.settings") }
            // System apps first, then by higher priority.
            .sortedWith(
                compareByDescending<ResolveInfo> {
                    // The Boolean key sorted descending puts true (system apps) first; within each
                    // group the higher priority wins.
                    it.activityInfo.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
                }.thenByDescending { it.priority },
            )
            .firstOrNull()
            ?.activityInfo
        // Targets the chosen activity by explicit class name, or falls back to the system
        // home-settings screen when filtering left no other home app.
        val intent = launcher
            ?.let { Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(it.packageName, it.name) }
            ?: Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
        // NEW_TASK is required because c may be the application context; any launch failure is
        // swallowed, leaving the user where they were.
        try { c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
    }
}
