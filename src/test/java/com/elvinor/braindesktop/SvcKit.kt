/*
 * What the taskbar, window and key tests share: an installed app for the tiles, accessibility
 * windows as the system reports them, and a clean slate of the taskbar's process-wide state
 * between tests.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object SvcKit {
    const val MAIL = "com.example.mail"
    const val MAPS = "com.example.maps"

    val app get() = RuntimeEnvironment.getApplication()

    /** Installs a launchable app labelled label. */
    fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun node(pkg: String? = null, text: String? = null, id: String? = null, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().also { n ->
            pkg?.let { n.packageName = it }
            text?.let { n.contentDescription = it }
            id?.let { n.viewIdResourceName = it; n.isClickable = true }
            kids.forEach { shadowOf(n).addChild(it) }
        }

    /** An app window of pkg at bounds; its root holds kids. */
    fun window(pkg: String, id: Int, bounds: Rect, focused: Boolean = false, vararg kids: AccessibilityNodeInfo): AccessibilityWindowInfo =
        AccessibilityWindowInfo.obtain().also { w ->
            shadowOf(w).apply {
                setType(AccessibilityWindowInfo.TYPE_APPLICATION); setId(id); setBoundsInScreen(bounds); setFocused(focused); setActive(focused)
                setRoot(node(pkg, null, null, *kids))
            }
        }

    /** The bounds that the window [a] started last (without [a], the app) was asked to open at. */
    fun launchBounds(a: Activity? = null): Rect? =
        (if (a != null) shadowOf(a).nextStartedActivityForResult else shadowOf(app).nextStartedActivityForResult)
            ?.options?.let { @Suppress("DEPRECATION") it.getParcelable<Rect>("android:activity.launchBounds") }

    /** The system reports these windows to the service and tells it they changed. */
    fun show(svc: TaskbarService, vararg ws: AccessibilityWindowInfo) {
        shadowOf(svc).setWindows(ws.toList())
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        Home.idle(300)
    }

    /** Forgets what earlier tests left in the taskbar's and the service's process-wide state. */
    fun reset() {
        TaskbarService.instance = null
        Taskbar.running.clear(); Taskbar.minimized.clear(); Taskbar.lmoHidden.clear()
        Taskbar.openedAt.clear(); Taskbar.captionHints.clear()
        Taskbar.homeVisible = false
        // no recents were cleared just now (the clock starts anew with each test)
        Taskbar::class.java.getDeclaredField("clearedAt").apply { isAccessible = true }.setLong(null, -60_000L)
        // no window is tracked for a refit yet
        (WindowRefit::class.java.getDeclaredField("states").apply { isAccessible = true }.get(WindowRefit) as MutableMap<*, *>).clear()
    }
}
