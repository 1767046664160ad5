/*
 * Launches an app or prebuilt intent as a window, choosing between refocusing an existing
 * LibremobileOS freeform window, asking that engine to open one, handing off to its full-screen
 * path, or a direct startActivity. On the direct path, the windowing mode is set reflectively, and
 * the requested bounds are grown to the manifest's minimum size and re-shaped to any locked
 * orientation before being stored as launch bounds. WindowRefit is then given those bounds (or
 * null). Support checks read Prefs, the freeform system feature, a global setting and whether the
 * engine's broadcast receiver exists.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import kotlin.math.max

/** Launch an app into a freeform window, sized no smaller than the app's own requested
 *  minimum.
 *
 *  Windowing-mode launching is reflective (setLaunchWindowingMode is a hidden API), and
 *  degrades to a plain fullscreen launch whenever it isn't available. */
object FreeformLauncher {
    private const val TAG = "FreeformLauncher"

    // WindowConfiguration windowing mode ints.
    private const val WINDOWING_MODE_FULLSCREEN = 1
    private const val WINDOWING_MODE_FREEFORM = 5

    /** The activity [intent] resolves to (its explicit component first), or null. */
    private fun activityInfo(context: Context, intent: Intent): ActivityInfo? = runCatching {
        // An explicit component is looked up directly and is never re-resolved: if getActivityInfo
        // throws, runCatching turns the whole result into null rather than trying resolveActivity.
        context.packageManager.let { pm ->
            intent.component?.let { pm.getActivityInfo(it, 0) }
                ?: pm.resolveActivity(intent, 0)?.activityInfo
        }
    }.getOrNull()

    /**
     * The app's own declared floor for a freeform window, straight from its manifest — the
     * `<layout android:minWidth/minHeight>` the app set for itself (in px; 0 = no minimum).
     */
    private fun minSize(info: ActivityInfo?): Point {
        // windowLayout is null when the manifest has no layout element, which yields 0.
        val w = info?.windowLayout?.minWidth ?: 0
        val h = info?.windowLayout?.minHeight ?: 0
        // Negative values are clamped to 0, so callers can compare the result against work-area
        // sizes directly.
        return Point(max(w, 0), max(h, 0))
    }

    /** The activity's locked orientation (its manifest screenOrientation): `true` portrait,
     *  `false` landscape, `null` = the user may rotate. A window of a locked orientation is
     *  sized to that orientation. */
    internal fun lockedPortrait(screenOrientation: Int?): Boolean? = when (screenOrientation) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> true
        // Every other value, including unspecified, sensor-driven or a null argument, falls
        // through to null and leaves the window shape alone.
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> false
        else -> null
    }

    /** [r] (l,t,r,b) re-fitted to the [portrait] aspect — width/height swapped when the shape
     *  disagrees, scaled down to fit the [area] work area and kept centered where it fits. */
    internal fun oriented(r: IntArray, area: IntArray, portrait: Boolean): IntArray {
        val w = r[2] - r[0]
        val h = r[3] - r[1]
        // Degenerate rects and rects already of the wanted shape come back as the same array; a
        // square counts as portrait because h >= w.
        if (w <= 0 || h <= 0 || (h >= w) == portrait) return r
        // Width and height swap roles, so the new width h and new height w are each scaled by one
        // factor, capped at 1 so the window never grows. Example: r 0,0,800,400, area
        // 0,0,1000,600, portrait: fit = min(1, 2.5, 0.75) = 0.75, giving 300x600.
        val fit = minOf(
            1f, minOf((area[2] - area[0]) / h.toFloat(), (area[3] - area[1]) / w.toFloat()))
        val w2 = (h * fit).toInt()
        val h2 = (w * fit).toInt()
        // Because fit keeps w2 and h2 within the area, these coerceIn ranges are non-empty.
        // Continuing the example: l = 400-150 = 250, t = 200-300 = -100 coerced to 0, result
        // 250,0,550,600.
        val l = (((r[0] + r[2]) / 2) - w2 / 2).coerceIn(area[0], area[2] - w2)
        val t = (((r[1] + r[3]) / 2) - h2 / 2).coerceIn(area[1], area[3] - h2)
        return intArrayOf(l, t, l + w2, t + h2)
    }

    /** [bounds] grown to the app's [min] floor where it's smaller (keeping its center when
     *  that still fits), then shifted back onto the [area] work area. */
    internal fun fitMin(bounds: Rect, min: Point, area: Rect): Rect {
        // Already meeting the floor returns the same Rect instance untouched.
        if (bounds.width() >= min.x && bounds.height() >= min.y) return bounds
        val w = max(bounds.width(), min.x)
        val h = max(bounds.height(), min.y)
        // Example: bounds 100,100,400,300 (300x200), min 500x250, area 0,0,1080,720: w=500, h=250,
        // l = 250-250 = 0, t = 200-125 = 75, giving 0,75,500,325.
        val l = (bounds.centerX() - w / 2).coerceIn(area.left, area.right - w)
        val t = (bounds.centerY() - h / 2).coerceIn(area.top, area.bottom - h)
        return Rect(l, t, l + w, t + h)
    }

    /** Launch [packageName] into a freeform window near [bounds] (grown to the app's own
     *  minimum). */
    fun launch(context: Context, packageName: String, bounds: Rect, newWindow: Boolean = false) {
        val pm = context.packageManager
        // Apps with no launcher activity get a toast and nothing is started.
        val launch = pm.getLaunchIntentForPackage(packageName) ?: run {
            Toast.makeText(context, "No launch intent for $packageName", Toast.LENGTH_SHORT).show()
            return
        }
        launchIntent(context, launch, bounds, newWindow)
    }

    /**
     * Launch a pre-built intent into a freeform window.
     * @param bounds the on-screen rect to place the window over.
     * @param newWindow force a fresh task instance instead of reusing an existing one.
     * @param handoff allow the LMOFreeform full-screen handoff; false on the handoff's own
     *   retry.
     * @param fullScreen launch fullscreen even when freeform windows are enabled.
     */
    fun launchIntent(context: Context, intent: Intent, bounds: Rect,
                     newWindow: Boolean = false, handoff: Boolean = true, fullScreen: Boolean = false) {
        // Only plain launches (no data URI, no extras) may be redirected to an existing
        // window, to LMOFreeform or to the full-screen handoff.
        val plainLaunch = intent.data == null && intent.extras.let { it == null || it.isEmpty() }
        // An explicit component's package wins over the intent's package; both may be null, which
        // disables the refocus and handoff paths.
        val pkg = intent.component?.packageName ?: intent.`package`
        val freeform = Prefs.freeformWindows(context) && !fullScreen
        if (freeform && !Prefs.openMaximized(context) && plainLaunch && onBuiltInScreen(context)) {
            val svc = TaskbarService.instance
            if (pkg != null && svc != null && svc.lmoWindowAlive(pkg)) { // live window: refocus it
                svc.lmoRaise(pkg) {}
                return
            }
            // When lmoLaunch returns false (engine absent, no resolvable target, broadcast
            // failed), control falls through to the handoff and direct-launch steps.
            if (lmoLaunch(context, intent)) return
        }
        // Handoff to LMOFreeform's full-screen path; it retries this launch without handoff.
        // Never for our own package.
        if (freeform && handoff && plainLaunch && pkg != null && pkg != context.packageName) {
            // Returns only when lmoFullScreen reports true; the callback re-enters with
            // handoff=false so the retry cannot hand off again and loop.
            if (TaskbarService.instance?.lmoFullScreen(pkg) {
                    launchIntent(context, intent, bounds, newWindow, false)
                } == true) return
        }
        // NEW_TASK is always added so the launch works from a non-Activity context; with
        // MULTIPLE_TASK it forces a separate task, otherwise SINGLE_TOP reuses a top instance.
        intent.addFlags(
            (if (newWindow) Intent.FLAG_ACTIVITY_MULTIPLE_TASK else Intent.FLAG_ACTIVITY_SINGLE_TOP) or
                Intent.FLAG_ACTIVITY_NO_ANIMATION or
                Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        val options = ActivityOptions.makeBasic()
        // Any Throwable, such as the method being absent, leaves modeSet false, so no launch
        // bounds are applied and the basic options launch the app in its default mode.
        val modeSet = try {
            ActivityOptions::class.java.getMethod("setLaunchWindowingMode", Integer.TYPE)
                .invoke(options, if (freeform) WINDOWING_MODE_FREEFORM else WINDOWING_MODE_FULLSCREEN)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "setLaunchWindowingMode unavailable, launching fullscreen", e)
            false
        }
        if (modeSet && freeform) {
            val area = WindowChrome.workArea(context)
            val info = activityInfo(context, intent)
            val min = minSize(info)
            // The floor is honored only if it fits the work area in both dimensions.
            if (min.x <= area.width() && min.y <= area.height()) {
                var r = fitMin(bounds, min, area)
                // Orientation re-fitting may scale the window below the floor, so fitMin runs a
                // second time on the oriented rect.
                lockedPortrait(info?.screenOrientation)?.let { portrait ->
                    val o = oriented(intArrayOf(r.left, r.top, r.right, r.bottom),
                        intArrayOf(area.left, area.top, area.right, area.bottom), portrait)
                    r = fitMin(Rect(o[0], o[1], o[2], o[3]), min, area)
                }
                options.setLaunchBounds(r)
                // Arm the corrective re-anchoring that pins the app's window to these bounds.
                WindowRefit.launched(context, intent, options.launchBounds, area)
            } else {
                // Can't honor the floor on this screen — launch fullscreen rather than
                // shrinking the window below it.
                runCatching {
                    ActivityOptions::class.java.getMethod("setLaunchWindowingMode", Integer.TYPE)
                        .invoke(options, WINDOWING_MODE_FULLSCREEN)
                }
                WindowRefit.launched(context, intent, null, area)
            }
        }
        // If launching with options throws, the intent is retried without them, and a toast is
        // shown only when that fails too.
        try {
            context.startActivity(intent, options.toBundle())
        } catch (e: Exception) {
            Log.w(TAG, "Freeform launch failed, falling back", e)
            try {
                context.startActivity(intent)
            } catch (e1: Exception) {
                Toast.makeText(context, "Can't open app", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private const val LMO_PKG = "com.libremobileos.freeform"
    private const val LMO_START = "$LMO_PKG.START_FREEFORM"

    /** Freeform windows can be opened: either the system's freeform window support, or
     *  LibremobileOS's com.libremobileos.freeform. */
    fun windowsSupported(context: Context): Boolean =
        freeformSupported(context) || lmoAvailable(context)

    /** The built-in freeform window mode — the system feature, or the
     *  enable_freeform_support global setting — with freeform windows enabled in prefs. */
    fun freeformSupported(context: Context): Boolean =
        Prefs.freeformWindows(context) &&
            (context.packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT) ||
                runCatching {
                    Settings.Global.getInt(context.contentResolver, "enable_freeform_support", 0) == 1
                }.getOrDefault(false))

    /** LibremobileOS's freeform engine is present on this device — only ever true where
     *  there's no built-in freeform mode to defer to. */
    fun lmoAvailable(context: Context): Boolean = Prefs.freeformWindows(context) &&
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT) &&
        context.packageManager.queryBroadcastReceivers(
            Intent(LMO_START).setPackage(LMO_PKG), 0).isNotEmpty()

    /** False on secondary displays: launches there stay plain. */
    private fun onBuiltInScreen(context: Context): Boolean =
        (context as? Activity)?.windowManager?.defaultDisplay?.displayId in listOf(null, 0)

    /** Opens [intent]'s activity through LMOFreeform: brings our own existing task to front,
     *  raises an existing LMOFreeform window, or asks LMOFreeform to start one. */
    private fun lmoLaunch(context: Context, intent: Intent): Boolean {
        if (!lmoAvailable(context)) return false
        // Without an explicit component the intent is resolved; an unresolvable intent is not
        // handled here.
        val target = intent.component ?: intent.resolveActivity(context.packageManager) ?: return false
        // For this app's own activities, an existing task whose base activity matches is brought
        // forward instead of opening another window.
        if (target.packageName == context.packageName) {
            val task = runCatching {
                context.getSystemService(ActivityManager::class.java).appTasks
                    .firstOrNull { it.taskInfo.baseActivity == target }
            }.getOrNull()
            // A missing task or a failed moveToFront falls through to raising or starting through
            // the engine.
            if (task != null && runCatching { task.moveToFront() }.isSuccess) return true
        }
        val svc = TaskbarService.instance
        if (svc != null && svc.raiseLmo(target.packageName)) return true
        // Success means only that the broadcast was sent, not that the engine opened a window; the
        // user id is fixed at 0.
        return try {
            context.sendBroadcast(Intent(LMO_START)
                .setPackage(LMO_PKG)
                .putExtra("packageName", target.packageName)
                .putExtra("activityName", target.className)
                .putExtra("userId", 0))
            true
        } catch (e: Exception) {
            Log.w(TAG, "LMOFreeform launch failed", e)
            false
        }
    }

    /**
     * Relaunches [cn] through LMOFreeform, passing the [taskId] of the window to restore.
     * Suppresses the taskbar's auto-maximize pass so the window doesn't come back maximized.
     */
    fun lmoRestore(context: Context, cn: ComponentName, taskId: Int = -1): Boolean {
        if (!lmoAvailable(context)) return false
        // Called before sending, so the auto-maximize pass is skipped even if the broadcast then
        // fails.
        TaskbarService.skipAutoMaximize()
        // The default taskId of -1 is still sent as an extra; the result is true whenever
        // sendBroadcast does not throw.
        return runCatching {
            context.sendBroadcast(Intent(LMO_START)
                .setPackage(LMO_PKG)
                .putExtra("packageName", cn.packageName)
                .putExtra("activityName", cn.className)
                .putExtra("userId", 0)
                .putExtra("taskId", taskId))
        }.isSuccess
    }
}
