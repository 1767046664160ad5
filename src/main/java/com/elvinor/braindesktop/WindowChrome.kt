/*
 * Computes window geometry and wires the custom title bar for the app's own activities. display
 * gives the full screen, workArea subtracts the status-bar or cutout inset and the taskbar strip,
 * and defaultBounds, openBounds and snapBounds derive launch rectangles from that work area.
 * bindTitleBar attaches button and double-tap handlers, hands the bar to styleTitleBar for the
 * current desktop style, and on API 30+ registers the root in a weak set. A layout listener on
 * that root keeps the bar, its bottom padding and its caption buttons in step with the display and
 * the taskbar. relayoutWindows re-triggers that listener on every registered root.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import java.util.ArrayList
import java.util.Collections
import java.util.WeakHashMap

/**
 * Window geometry (display, work area, default and snapped bounds) and the custom title bar
 * shared by our own activities, styled per desktop style.
 */
object WindowChrome {

    /**
     * Chooses the size recipe in defaultBounds; bindTitleBar passes CALC for CalculatorActivity
     * and APP for everything else.
     */
    enum class Kind { APP, FILES, SETTINGS, CALC }

    /**
     * On API 30+ the bounds come from the maximum window metrics; older releases read the real
     * display metrics, so system bars are included in both cases.
     */
    fun display(c: Context): Rect {
        val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= 30) {
            Rect(wm.maximumWindowMetrics.bounds)
        } else {
            val m = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(m)
            Rect(0, 0, m.widthPixels, m.heightPixels)
        }
    }

    /**
     * Reserved taskbar height in px (plus the gesture strip), or the bottom navigation-bar inset
     * when that is larger.
     */
    fun taskbarHeight(c: Context): Int {
        // Taskbar dp scaled by density and the scale preference as a percentage, e.g. density 2,
        // scale 100 and 48dp give 96px.
        val base = c.applicationContext.resources.displayMetrics.density *
                Prefs.scale(c) / 100f * Prefs.taskbarHeightDp(c)
        // The bottom navigation-bar inset; any failure while reading it counts as 0.
        val gesture = if (Build.VERSION.SDK_INT >= 30) runCatching {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.maximumWindowMetrics.windowInsets
                .getInsets(WindowInsets.Type.navigationBars()).bottom
        }.getOrDefault(0) else 0
        // For example 96px base, no gesture strip and a 126px navigation inset reserve 126px.
        return maxOf(base.toInt() + gestureStrip(c), gesture)
    }

    /**
     * Height of the gesture-line strip when the system forces full-screen gestures with a
     * visible line; falls back to 16dp when the navigation-bar inset is unknown.
     */
    fun gestureStrip(c: Context): Int {
        val resolver = c.contentResolver
        // Both settings must match for the strip to count; a failed read is treated as not forced.
        val forced = runCatching {
            Settings.Global.getInt(resolver, "force_fsg_nav_bar", 0) == 1 &&
                    Settings.Global.getInt(resolver, "hide_gesture_line", 0) == 0
        }.getOrDefault(false)
        if (!forced) return 0
        // Ignoring visibility means a currently hidden navigation bar still reports its height.
        val real = if (Build.VERSION.SDK_INT >= 30) runCatching {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.maximumWindowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
        }.getOrDefault(0) else 0
        return if (real > 0) real else (16 * c.applicationContext.resources.displayMetrics.density).toInt()
    }

    /** Places a window at the bottom-end corner, gap px above the taskbar, beside the tray. */
    fun nearTray(c: Context, lp: WindowManager.LayoutParams, gap: Int) {
        lp.gravity = Gravity.BOTTOM or Gravity.END
        lp.x = gap
        lp.y = taskbarHeight(c) + gap
    }

    /** Work area = full display minus the taskbar strip and the top inset (status bar / cutout). */
    fun workArea(c: Context): Rect {
        val full = display(c)
        // Only the top edge moves here; the status-bar and cutout insets are read even while
        // hidden.
        if (Build.VERSION.SDK_INT >= 30) runCatching {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            full.top += wm.maximumWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()
            ).top
        }
        // The mac style reserves no taskbar strip.
        if (Prefs.desktopStyle(c) == "mac") return full
        // Every style except mac also gives up the taskbar height at the bottom.
        full.bottom -= taskbarHeight(c)
        // Keeps the rectangle at least 1px tall when the taskbar would swallow the whole area.
        if (full.bottom <= full.top) full.bottom = full.top + 1
        return full
    }

    /**
     * Fractional sizes are truncated toward zero.
     */
    private fun frac(area: Rect, wf: Float, hf: Float): Pair<Int, Int> =
        (area.width() * wf).toInt() to (area.height() * hf).toInt()

    /**
     * Example with a 1000x800 area at the origin, density 2 and APP: w=620, h=656, step=48. Index
     * 0 gives left 190-96=94 and top 72-96=-24, which is clamped to 0. Index 7 wraps to offset 48,
     * giving left 142 and top 24.
     */
    fun defaultBounds(c: Context, kind: Kind, cascadeIndex: Int = 0): Rect {
        val area = workArea(c)
        val density = c.resources.displayMetrics.density
        val (w, h) = when (kind) {
            Kind.APP -> frac(area, 0.62f, 0.82f)
            Kind.FILES -> frac(area, 0.60f, 0.80f)
            Kind.SETTINGS -> frac(area, 0.72f, 0.88f)
            Kind.CALC -> minOf(area.width(), (340 * density).toInt()) to
                    minOf(area.height(), (540 * density).toInt())
        }
        val step = (24 * density).toInt()
        // The cascade repeats every six windows, and the -2*step term starts the series up and
        // left of centre.
        val offset = (cascadeIndex % 6) * step
        // The maxOf keeps the clamp range valid when the window is wider than the area; the window
        // then pins to the left edge.
        val left = (area.left + (area.width() - w) / 2 + offset - 2 * step).coerceIn(
            area.left, maxOf(area.right - w, area.left))
        val top = (area.top + (area.height() - h) / 2 + offset - 2 * step).coerceIn(
            area.top, maxOf(area.bottom - h, area.top))
        return Rect(left, top, left + w, top + h)
    }

    /** Preferred bounds when opening a window — maximized when the open-maximized preference is on. */
    fun openBounds(c: Context, kind: Kind, cascadeIndex: Int = 0): Rect =
        if (Prefs.openMaximized(c)) snapBounds(c, Snap.MAXIMIZE)
        else defaultBounds(c, kind, cascadeIndex)

    enum class Snap { LEFT, RIGHT, MAXIMIZE }

    /**
     * With a 1000px area at x=0 and GAP_DP 0, mid is 500. LEFT spans 0 to 500, RIGHT spans 500 to
     * 1000, and MAXIMIZE copies the whole area.
     */
    fun snapBounds(c: Context, snap: Snap): Rect {
        val area = workArea(c)
        val density = c.resources.displayMetrics.density
        val gap = (GAP_DP * density).toInt()
        val mid = area.left + area.width() / 2
        return when (snap) {
            Snap.LEFT -> Rect(area.left, area.top, mid - gap, area.bottom)
            Snap.RIGHT -> Rect(mid + gap, area.top, area.right, area.bottom)
            Snap.MAXIMIZE -> Rect(area)
        }
    }

    /** Gap in dp between the two tiled halves. */
    private const val GAP_DP = 0

    /** Snap our own activity by relaunching it with the snapped bounds. */
    fun snapSelf(activity: Activity, snap: Snap) {
        // Launches the activity's own class, so the relaunched window is the same screen at the
        // new bounds.
        FreeformLauncher.launchIntent(
            activity, Intent(activity, activity.javaClass), snapBounds(activity, snap), false
        )
    }

    private fun snapMenu(activity: Activity, anchor: View) {
        val menu = PopupMenu(activity, anchor)
        menu.menu.add(0, 0, 0, if (Prefs.desktopStyle(activity) == "mac") "Fill" else "Maximize")
        menu.menu.add(0, 1, 1, "Tile left")
        menu.menu.add(0, 2, 2, "Tile right")
        menu.setOnMenuItemClickListener {
            // The item ids 0, 1 and 2 index this list, so the list order must match the add calls
            // above.
            snapSelf(activity, listOf(Snap.MAXIMIZE, Snap.LEFT, Snap.RIGHT)[it.itemId])
            true
        }
        menu.show()
    }

    /**
     * Weak keys let the roots of destroyed activities be collected without explicit unregistering.
     */
    private val roots = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /** Request a layout pass on every registered window root. */
    fun relayoutWindows() {
        // Iterates over a copy so registrations during the loop cannot disturb it; post defers
        // each request onto the view's own queue.
        for (root in ArrayList(roots)) root.post { root.requestLayout() }
    }

    // Restyles the title bar for the communicator, mac and ubuntu desktop styles.
    private fun styleTitleBar(c: Context, bar: LinearLayout) {
        val style = Prefs.desktopStyle(c)
        // The communicator style only recolours the bar, makes the title bold and tints any
        // buttons present; the layout is left as it is.
        if (style == "communicator") {
            bar.setBackgroundColor(0xFF2C5C99.toInt())
            val title = bar.findViewById<TextView>(R.id.titleText)
            title.setTextColor(Color.WHITE)
            title.setTypeface(title.typeface, Typeface.BOLD)
            // Missing buttons are skipped here, whereas the mac and ubuntu path below assumes
            // every button exists.
            for (id in listOf(R.id.btnSnapLeft, R.id.btnSnapRight, R.id.btnMin, R.id.btnMax, R.id.btnClose)) {
                (bar.findViewById<ImageButton?>(id) ?: continue).imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
            return
        }
        if (style != "mac" && style != "ubuntu") return
        val mac = style == "mac"
        val density = c.resources.displayMetrics.density
        fun px(dp: Int) = (dp * density).toInt()

        // No snap buttons in these styles.
        bar.findViewById<View>(R.id.btnSnapLeft).visibility = View.GONE
        bar.findViewById<View>(R.id.btnSnapRight).visibility = View.GONE

        // This order sets both the on-screen position of the buttons and the index into fills and
        // glyphs.
        val order = listOf(R.id.btnClose, R.id.btnMin, R.id.btnMax)
        val lights = order.map { bar.findViewById<ImageButton>(it) }
        val fills = if (mac) listOf(0xFFFF5F57, 0xFFFEBC2E, 0xFF28C840)
                    else listOf(0xFFF07746, 0xFF5F5E5A, 0xFF5F5E5A)
        val glyphs = if (mac) listOf(0xFF8C1A10, 0xFF8F591D, 0xFF0B650D)
                     else listOf(0xFF3C3B37, 0xFFDFDBD2, 0xFFDFDBD2)

        val size = px(if (mac) 12 else 18)
        lights.forEachIndexed { i, b ->
            // re-add at the start of the bar, close first
            bar.removeView(b)
            // Inserting at index i after removal puts close, minimize and maximize at the start of
            // the bar, each with an 8dp end margin.
            bar.addView(b, i, LinearLayout.LayoutParams(size, size).apply { marginEnd = px(8) })

            b.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(fills[i].toInt())
            }
            b.setPadding(px(if (mac) 2 else 4), px(if (mac) 2 else 4),
                         px(if (mac) 2 else 4), px(if (mac) 2 else 4))
            b.imageTintList = ColorStateList.valueOf(glyphs[i].toInt())
            // Glyphs start fully transparent, and the touch listener below restores them.
            if (mac) b.imageAlpha = 0   // glyphs show only while pressed
        }

        if (mac) {
            // Reveal/hide all three glyphs together, like the real traffic lights; a press
            // stands in for hovering.
            val group = View.OnTouchListener { _, ev ->
                val alpha = when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> 255
                    // A move leaves the current alpha alone; up, cancel and any other action hide
                    // the glyphs again.
                    MotionEvent.ACTION_MOVE -> return@OnTouchListener false
                    else -> 0
                }
                lights.forEach { it.imageAlpha = alpha }
                // Returning false lets the button still receive its normal click.
                false
            }
            lights.forEach { it.setOnTouchListener(group) }
        }

        // The title turns bold and padded. It is centred for mac and start-aligned for ubuntu.
        val title = bar.findViewById<TextView>(R.id.titleText)
        title.setTextColor(if (mac) 0xFF3A3A3A.toInt() else 0xFFDFDBD2.toInt())
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.gravity = if (mac) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        title.setPadding(px(4), 0, px(4), 0)
        // Spacer matching the lights so the centered title stays centered.
        if (mac) bar.addView(View(c), LinearLayout.LayoutParams(size * 3 + px(24), 1))
        // The spacer is three light widths plus three 8dp margins, matching the button group on
        // the left.
        bar.setBackgroundColor(if (mac) 0xFFECECEC.toInt() else 0xFF3C3B37.toInt())
        // Assigning layoutParams back is what applies the new bar height.
        bar.layoutParams = bar.layoutParams.also { it.height = px(if (mac) 30 else 32) }
    }

    /** Minimize a window back to our desktop. Outside multi-window mode, on Samsung devices, or
     *  when moveTaskToBack fails, the desktop is shown instead. */
    fun minimize(activity: Activity) {
        // Short-circuiting means moveTaskToBack runs only when the first two checks pass; its
        // false result falls through to showing the desktop.
        if (activity.isInMultiWindowMode && !Build.MANUFACTURER.equals("samsung", true)
            && activity.moveTaskToBack(true)) return
        MainActivity.showDesktop(activity)
    }

    /** Wire our own activity's title bar: snap, maximize/restore, minimize and close buttons,
     *  plus double-tap to maximize. */
    fun bindTitleBar(activity: Activity, root: View, title: String) {
        root.findViewById<TextView>(R.id.titleText).text = title
        val lmo = FreeformLauncher.lmoAvailable(activity)
        val windowsSupported = FreeformLauncher.windowsSupported(activity)
        // The first branch restores through FreeformLauncher when lmo is available. Outside
        // multi-window mode the activity is relaunched at default bounds, and otherwise it snaps
        // to the full work area.
        val maximize = {
            if (lmo) FreeformLauncher.lmoRestore(
                activity, activity.componentName, activity.taskId
            )
            else if (!activity.isInMultiWindowMode) FreeformLauncher.launchIntent(
                activity, Intent(activity, activity.javaClass),
                defaultBounds(
                    activity, if (activity is CalculatorActivity) Kind.CALC else Kind.APP
                ), false
            )
            else snapSelf(activity, Snap.MAXIMIZE)
        }
        root.findViewById<ImageButton>(R.id.btnSnapLeft).setOnClickListener { snapSelf(activity, Snap.LEFT) }
        root.findViewById<ImageButton>(R.id.btnSnapRight).setOnClickListener { snapSelf(activity, Snap.RIGHT) }
        root.findViewById<ImageButton>(R.id.btnMax).setOnClickListener { maximize() }
        root.findViewById<ImageButton>(R.id.btnMin).setOnClickListener { minimize(activity) }
        root.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { activity.finishAndRemoveTask() }
        // The snap buttons and long-press menu are offered only for freeform windows without lmo.
        // With lmo the maximize button becomes a restore button, and otherwise it is hidden.
        if (!lmo && windowsSupported) {
            // freeform windows: long-press maximize for the snap menu
            root.findViewById<ImageButton>(R.id.btnMax).setOnLongClickListener { snapMenu(activity, it); true }
        } else {
            root.findViewById<View>(R.id.btnSnapLeft).visibility = View.GONE
            root.findViewById<View>(R.id.btnSnapRight).visibility = View.GONE
            if (lmo) {
                root.findViewById<ImageButton>(R.id.btnMax).apply {
                    setImageResource(R.drawable.ic_win_restore)
                    contentDescription = "Restore down"
                }
            } else {
                root.findViewById<View>(R.id.btnMax).visibility = View.GONE
            }
        }

        val header = root.findViewById<LinearLayout>(R.id.windowTitleBar)
        val tapDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector see the rest of the gesture, which
            // double-tap detection needs.
            override fun onDown(e: MotionEvent) = true
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (windowsSupported) maximize()
                return true
            }
        })

        // The bar consumes a touch only when the detector reports handling it.
        header.setOnTouchListener { _, ev -> tapDetector.onTouchEvent(ev) }
        // Styling runs after the listeners are attached; moving buttons with removeView and
        // addView keeps their listeners.
        styleTitleBar(activity, header)

        if (Build.VERSION.SDK_INT >= 30) {
            val buttons = listOf(R.id.btnMin, R.id.btnMax, R.id.btnClose)
                .map { root.findViewById<View>(it) }
            val titleBar = root.findViewById<View>(R.id.windowTitleBar)
            // Registering lets relayoutWindows re-run the listener below, for instance after the
            // taskbar height changes.
            roots.add(root)
            // On every layout: hide the bar off the default display, pad the root so its bottom
            // clears the taskbar, and hide our caption buttons when the system draws its own.
            root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val displayId = activity.display?.displayId
                // Display id 0 is the default display, and a window whose display is unknown keeps
                // its bar.
                val barVisibility = if (displayId != null && displayId != 0) View.GONE else View.VISIBLE
                // State changes are posted so they apply after the current layout pass. Comparing
                // first stops a relayout loop, because the next pass finds the value already set.
                if (titleBar.visibility != barVisibility) v.post { titleBar.visibility = barVisibility }
                var pad = 0
                val host = TaskbarService.getInstance()
                if (barVisibility == View.VISIBLE && host != null) {
                    val loc = IntArray(2)
                    v.getLocationOnScreen(loc)
                    val taskbarTop = display(activity).bottom - host.shownHeight
                    // Example: a root at y=100 that is 900px tall ends at 1000. With a 1080px
                    // display and a 120px taskbar the top is 960, so pad is 40, clamped to between
                    // 0 and half the root height.
                    pad = (loc[1] + v.height - taskbarTop).coerceIn(0, v.height / 2)
                }
                if (v.paddingBottom != pad) {
                    v.post { v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, pad) }
                }
                // A caption-bar inset means the system draws its own caption. One manufacturer is
                // excluded, so our buttons always stay there.
                val caption = v.rootWindowInsets?.getInsets(WindowInsets.Type.captionBar())
                val buttonVisibility =
                    if (caption != null && caption.top > 0 && !Build.MANUFACTURER.equals("xiaomi", true)) View.GONE
                    else View.VISIBLE
                // All three buttons are set together, so the first button's visibility stands for
                // the group.
                if (buttons[0].visibility != buttonVisibility) {
                    v.post { buttons.forEach { it.visibility = buttonVisibility } }
                }
            }
        }
    }
}
