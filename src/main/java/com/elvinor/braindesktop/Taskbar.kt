/*
 * Drives the desktop's bottom bar and the list of running-app tiles that every bar shares. Each
 * Taskbar wires its buttons in init and lays itself out through applyAlignment, applyDock and
 * applyScale. While attached, it keeps the clock, battery, volume and network glyphs current from
 * a main-thread Handler, a broadcast receiver and a network callback. The companion holds the
 * shared state: the ordered running map plus the minimized, lmoHidden, openedAt and captionHints
 * bookkeeping. The open, launch, close and recents/visibility sync methods update that state and
 * then call renderAll so every attached bar redraws. syncVisible loads the saved tiles once and
 * drops tiles whose windows have gone once their grace periods pass.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.elvinor.braindesktop.databinding.ViewTaskbarBinding
import com.elvinor.braindesktop.terminal.TerminalActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** The bottom bar: start, search, running apps, tray and clock. */
class Taskbar(
    val ctx: Context,
    val binding: ViewTaskbarBinding,
    private val onStart: () -> Unit,
    private val onSearch: () -> Unit,
    /** Set when the bar runs as an overlay; performs accessibility global actions
     *  (back, notifications, split screen) and reports whether they ran. */
    private val globalAction: ((Int) -> Boolean)? = null,
) {
    /** Called after the bar's size, alignment or opacity changed. */
    var heightChanged: (() -> Unit)? = null
    /**
     * The bar's layout width before any scaling, put back when the mac dock is chosen; it stays
     * null until applyScale has run once with layout params present.
     */
    private var origWidth: Int? = null
    /**
     * Ensures the container's layout listener is added only on the first applyScale call, however
     * often the scale is re-applied afterwards.
     */
    private var scaleHooked = false

    init {
        // Start and search are handed to the host through the constructor callbacks; the bar
        // itself opens only settings, files and its own popups.
        binding.startButton.setOnClickListener { onStart() }
        binding.searchPill.setOnClickListener { onSearch() }
        binding.settingsButton.setOnClickListener { openSettings(ctx) }
        // With no globalAction the back button does nothing; applyAlignment also hides it in that
        // case.
        binding.backButton.setOnClickListener { globalAction?.invoke(AccessibilityService.GLOBAL_ACTION_BACK) }
        val home: () -> Unit = { MainActivity.showDesktop(ctx) }
        binding.homeButton.setOnClickListener { home() }
        binding.taskViewButton.setOnClickListener {
            // a second press while Task View is open goes home
            val svc = TaskbarService.instance
            if (svc?.recentsOpen == true) home() else TaskViewActivity.open(ctx)
        }
        // keep the nav group as wide as the tray so the centre stays centred
        binding.tray.addOnLayoutChangeListener { _, l, _, r, _, ol, _, orr, _ ->
            if (r - l != orr - ol && centerPad()) binding.navGroup.post {
                // Posted rather than set inside the callback, so the width changes after the
                // current layout pass; it runs only when the tray's width actually changed and
                // centring applies.
                binding.navGroup.minimumWidth = r - l
            }
        }
        // Any re-layout of the bar recomputes how much room the running-app strip may take.
        binding.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitRunning() }
        // The QuickPanel's second argument tells it whether this bar is the overlay variant.
        binding.tray.setOnClickListener { QuickPanel(ctx, globalAction != null).show() }
        // the tray glyphs open the same panel as the tray
        listOf(binding.trayNet, binding.trayVolume, binding.trayBattery).forEach {
            // performClick routes through the tray's own listener, so all three glyphs and the
            // tray share one panel entry point.
            it.setOnClickListener { binding.tray.performClick() }
        }
        // Dock-only tiles
        binding.finderButton.setOnClickListener { openFiles(ctx, null) }
        binding.downloadsButton.setOnClickListener {
            // openFiles calls mkdirs first, so the Downloads folder is created if it is missing
            // before the file manager is shown there.
            openFiles(ctx, Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS))
        }
        binding.trayClip.setOnClickListener { ClipboardActivity.open(it.context) }
        // The tooltip is set once here; the other tray glyphs get theirs each time their update
        // methods run.
        tip(binding.trayClip, "Clipboard (Win+V)")
        binding.trayBell.setOnClickListener { globalAction?.invoke(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS) }
        // The clock opens a calendar dialog placed above the bar at its bottom-end corner.
        binding.clock.setOnClickListener { showCalendar() }
        // applyAlignment already runs applyDock, which in turn re-scales and renders; applyHeight
        // then re-applies the scale and notifies the host.
        applyAlignment()
        applyHeight()
    }

    /** Re-apply the dock layout (mac style) and the scale, then notify the host. */
    fun applyHeight() {
        // Only the mac style needs its dock tiles re-sized, since their size follows the bar
        // height; other styles only re-scale.
        if (Prefs.desktopStyle(ctx) == "mac") applyDock()
        applyScale()
        heightChanged?.invoke()
    }

    /** The screen width in bar units: the bar is laid out at 48dp and scaled to the chosen height. */
    private fun barDp(): Int = ctx.resources.configuration.screenWidthDp * BASE_DP / Prefs.taskbarHeightDp(ctx)
    /** Whether the nav group pads itself to the tray's width to centre the apps. */
    private fun centerPad(): Boolean =
        Prefs.taskbarCenter(ctx) && Prefs.desktopStyle(ctx) != "mac" && barDp() >= 640
    /**
     * Returns early until the root has a parent view and layout params, so calling it before the
     * bar is attached changes nothing. Example for the non-mac branch: a 64dp height gives a scale
     * of 64/48 ≈ 1.33. A 1920 px container then makes the layout width 1920*48/64 = 1440, which
     * the scale stretches back to 1920 px.
     */
    private fun applyScale() {
        val root = binding.root
        val container = root.parent as? android.view.View ?: return
        val lp = root.layoutParams ?: return
        val d = ctx.resources.displayMetrics.density
        if (!scaleHooked) {
            scaleHooked = true
            // Captured once, so later calls can restore the width the layout originally requested.
            origWidth = lp.width
            // the container's width arrives after this point: re-scale once it is known
            container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val want = if (Prefs.desktopStyle(ctx) != "mac" && container.width > 0)
                    (container.width * BASE_DP.toFloat() / Prefs.taskbarHeightDp(ctx)).toInt() else null
                // Re-posting only when the width differs ends the cycle: after applyScale sets
                // that width, the next layout change finds it equal and does nothing.
                if (want != null && root.layoutParams?.width != want) root.post { applyScale() }
            }
        }
        // Docked: no scaling, the original width back.
        if (Prefs.desktopStyle(ctx) == "mac") {
            root.scaleX = 1f; root.scaleY = 1f
            origWidth?.let { lp.width = it }
            // In the mac style the bar is not scaled. As a launcher view it takes an explicit
            // height from the height setting; as an overlay it fills its window.
            lp.height = if (globalAction == null) (Prefs.taskbarHeightDp(ctx) * d).toInt()
            else ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // laid out at 48dp, scaled from the bottom-left corner to the chosen height
            val scale = Prefs.taskbarHeightDp(ctx) / BASE_DP.toFloat()
            // The gesture strip is divided by the scale so that, after scaling, the bottom padding
            // covers exactly the strip: a 48 px strip at scale 1.33 becomes 36 layout px.
            val strip = (WindowChrome.gestureStrip(ctx) / scale).toInt()
            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, strip)
            // The height is the 48dp bar plus that padding, in unscaled layout pixels.
            lp.height = (BASE_DP * d).toInt() + strip
            lp.width = if (container.width > 0)
                (container.width * BASE_DP.toFloat() / Prefs.taskbarHeightDp(ctx)).toInt()
            else ViewGroup.LayoutParams.MATCH_PARENT
            // A pivot at the bottom-left keeps the bar's left and bottom edges in place while it
            // grows up and to the right.
            root.pivotX = 0f
            root.pivotY = lp.height.toFloat()
            root.scaleX = scale; root.scaleY = scale
        }
        // Re-assigning the params is what makes the view take the new width and height.
        root.layoutParams = lp
    }

    /**
     * Runs the clock on the main thread and also carries the network updates posted from the
     * callback.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockTick = object : Runnable {
        // Re-posts itself every 15 seconds, so the shown minute can lag by up to that long; detach
        // removes the pending tick.
        override fun run() { updateClock(); clockHandler.postDelayed(this, 15_000) }
    }
    /**
     * May be null; network registration is then skipped and updateNet shows the offline glyph.
     */
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)

    /**
     * Must be paired with detach. attach adds the bar to instances so renderAll reaches it, starts
     * the clock, and registers the receiver and network callback; detach undoes each step.
     */
    fun attach() {
        instances.add(this)
        render()
        clockHandler.post(clockTick)
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
            // A string action rather than a public constant; any broadcast that is not the battery
            // one just re-reads the volume.
            addAction("android.media.VOLUME_CHANGED_ACTION")
        }
        // Exported so system broadcasts reach it, and failures are swallowed. The battery
        // broadcast is sticky, so registering delivers the current level to onReceive.
        runCatching { ContextCompat.registerReceiver(ctx, trayReceiver, f, ContextCompat.RECEIVER_EXPORTED) }
        runCatching { cm?.registerDefaultNetworkCallback(netCallback) }
        // Network and volume are read once right away, because no callback may fire until
        // something changes.
        updateNet(); updateVolume()
    }

    fun detach() {
        instances.remove(this)
        clockHandler.removeCallbacks(clockTick)
        // runCatching keeps a repeated detach, or one after a failed registration, from throwing.
        runCatching { ctx.unregisterReceiver(trayReceiver) }
        runCatching { cm?.unregisterNetworkCallback(netCallback) }
    }

    private val trayReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Only the battery intent carries data used here; ringer and volume broadcasts both
            // lead to a fresh read from AudioManager.
            if (i.action == Intent.ACTION_BATTERY_CHANGED) updateBattery(i) else updateVolume()
        }
    }
    // network changes arrive off the main thread
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
            // Posting to the main handler moves the view update onto the UI thread.
            clockHandler.post { updateNet() }
        }
        override fun onLost(n: Network) { clockHandler.post { updateNet() } }
    }

    private fun updateBattery(i: Intent) {
        // A level of -1 marks a missing extra; the method then returns before touching the views,
        // so the last shown state stays.
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Any plug source counts as charging.
        val charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        if (level < 0 || scale <= 0) return
        // Example: a level of 37 on a scale of 50 gives 74%.
        val pct = level * 100 / scale
        val v = binding.trayBattery
        v.setImageResource(if (charging) R.drawable.ic_tray_battery_charging
                           else R.drawable.ic_tray_battery_level)
        // Maps 0..100% onto the drawable level range 0..10000 with an offset of 5 and 12 steps out
        // of 24: 0% gives 2083, 50% gives 4583, and 100% gives 7083.
        v.setImageLevel(((5 + pct * 12 / 100f) / 24f * 10000).toInt())
        tip(v, "Battery: $pct%${if (charging) " (plugged in)" else ""}")
        binding.trayBatteryPct.text = "$pct%"
    }

    private fun updateNet() {
        // Signal of the default network: 0..4 bars for cellular, 0..3 for Wi-Fi.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // No network, or one without the internet capability, shows the offline glyph.
        val (icon, what) = if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            R.drawable.ic_tray_offline to "No internet access"
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            // Below API 28, or when no signal strength is available, cellular shows full bars;
            // coerceIn keeps any level inside the five CELL glyphs.
            val level = if (Build.VERSION.SDK_INT >= 28)
                ctx.getSystemService(TelephonyManager::class.java)
                    ?.signalStrength?.level ?: 4
            else 4
            CELL[level.coerceIn(0, 4)] to "Mobile data"
        } else {
            // From API 29 the strength comes from the capabilities; older versions ask WifiManager
            // for the current RSSI.
            val rssi = if (Build.VERSION.SDK_INT >= 29) caps.signalStrength
                       else @Suppress("DEPRECATION") ctx.applicationContext
                           .getSystemService(WifiManager::class.java)?.connectionInfo?.rssi
            val level = if (rssi == null || rssi == NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) 3
                        else WifiManager.calculateSignalLevel(rssi, 4)
            WIFI[level] to "Internet access"
        }
        binding.trayNet.setImageResource(icon)
        tip(binding.trayNet, what)
    }

    private fun updateVolume() {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        // coerceAtLeast(1) avoids dividing by zero. Example: a volume of 7 out of 15 gives 700/15
        // = 46%, which shows the two-wave glyph.
        val pct = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                  am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val muted = pct == 0 || am.isStreamMute(AudioManager.STREAM_MUSIC)
        // 0% or muted: mute glyph; 1-33%, 34-66%, 67-100%: one to three waves.
        binding.trayVolume.setImageResource(when {
            muted -> R.drawable.ic_tray_mute
            pct <= 33 -> R.drawable.ic_tray_volume_1
            pct <= 66 -> R.drawable.ic_tray_volume_2
            else -> R.drawable.ic_tray_volume_3
        })
        tip(binding.trayVolume, if (muted) "Speakers: Muted" else "Speakers: $pct%")
    }

    /**
     * Sets the same text as both the accessibility description and the hover tooltip.
     */
    private fun tip(v: android.view.View, s: String) {
        v.contentDescription = s
        v.tooltipText = s
    }

    /**
     * Re-reads every layout preference, so it can be called again after any setting changes. Order
     * matters here: applyDock runs afterwards and overrides the search and settings visibility set
     * here when the mac style is chosen.
     */
    fun applyAlignment() {
        // Centred: an expanding gap absorbs the slack on the left.
        binding.clusterLead.layoutParams =
            (binding.clusterLead.layoutParams as LinearLayout.LayoutParams)
                .apply { weight = if (Prefs.taskbarCenter(ctx)) 1f else 0f }
        // The nav group mirrors the tray's width so the running apps centre on the bar.
        binding.navGroup.minimumWidth = if (centerPad()) binding.tray.width else 0
        // Back/Home only on the overlay, and only when enabled.
        val nav = if (globalAction != null && Prefs.taskbarNav(ctx)) View.VISIBLE else View.GONE
        // Back and Home need globalAction to act, so the plain launcher bar never shows them.
        binding.backButton.visibility = nav; binding.homeButton.visibility = nav
        binding.taskViewButton.visibility = View.VISIBLE
        binding.settingsButton.visibility = if (Prefs.taskbarSettings(ctx)) View.VISIBLE else View.GONE
        binding.trayBatteryPct.visibility = if (Prefs.taskbarBatteryPercent(ctx)) View.VISIBLE else View.GONE
        val search = Prefs.taskbarSearch(ctx)
        binding.searchPill.visibility = if (search == "hidden") View.GONE else View.VISIBLE
        // Without its label the pill shrinks to the icon's width
        val compact = search == "icon" || Prefs.desktopStyle(ctx) == "ubuntu" || barDp() < 840
        binding.searchLabel.visibility = if (compact) View.GONE else View.VISIBLE
        // The width is set in unscaled layout pixels: 40dp for the icon only, 240dp with the
        // label.
        binding.searchPill.layoutParams.width =
            ((if (compact) 40 else 240) * ctx.resources.displayMetrics.density).toInt()
        binding.searchPill.requestLayout()
        if (globalAction != null)
            // Only the overlay can hide the whole bar through the always-show setting; the
            // launcher's bar stays visible.
            binding.root.visibility = if (Prefs.taskbarAlways(ctx)) View.VISIBLE else View.GONE
        binding.root.setBackgroundResource(
            when (Prefs.desktopStyle(ctx)) {
                "mac" -> R.drawable.bg_taskbar_mac
                "ubuntu" -> R.drawable.bg_taskbar_ubuntu
                "communicator" -> R.drawable.bg_taskbar_communicator
                else -> R.drawable.bg_taskbar
            })
        setBackgroundAlpha() // the new drawable needs the opacity again
        applyStartIcon()
        // applyDock ends with applyScale and render, so the scale and the tiles follow the new
        // style.
        applyDock()
        heightChanged?.invoke()
    }

    /** Whether the bar is shown over an app; the background is then opaque. */
    var overApp = false
        set(v) { if (field != v) { field = v; setBackgroundAlpha() } }

    /**
     * mutate gives this view its own drawable state, so the alpha change does not reach other
     * users of the same resource. Example: an opacity of 80 gives 80*255/100 = 204.
     */
    private fun setBackgroundAlpha() {
        // Opaque over apps; the opacity setting applies otherwise.
        binding.root.background?.mutate()?.alpha =
            if (overApp) 255 else Prefs.taskbarOpacity(ctx) * 255 / 100
    }

    /** The opacity setting changed. */
    fun applyOpacity() {
        setBackgroundAlpha()
        heightChanged?.invoke()
    }

    /** The dock layout of the mac style: Finder/Downloads tiles, Launchpad, no tray,
     *  a centred floating strip; otherwise the full-width bar. */
    private fun applyDock() {
        // Called from applyAlignment and, for the mac style, from applyHeight. Both branches set
        // every property explicitly, so switching styles undoes the other branch's layout.
        val mac = Prefs.desktopStyle(ctx) == "mac"
        val d = ctx.resources.displayMetrics.density
        val vis = if (mac) View.VISIBLE else View.GONE
        binding.finderButton.visibility = vis
        binding.dockSep.visibility = vis
        binding.downloadsButton.visibility = vis
        // The dock hides these. Outside the dock, only clusterLead is brought back here; search
        // and settings visibility come from applyAlignment.
        if (mac) listOf(binding.searchPill, binding.settingsButton, binding.clusterLead)
            .forEach { it.visibility = View.GONE }
        val pad = if (mac) (DOCK_PAD_DP * d).toInt() else 0
        // Outside the dock the padding is reset to 0; applyScale then sets the bottom padding for
        // the gesture strip.
        binding.root.setPadding(pad, pad, pad, pad)
        (binding.runningApps.layoutParams as ViewGroup.MarginLayoutParams).let {
            it.marginStart = if (mac) 0 else (4 * d).toInt()
            binding.runningApps.layoutParams = it }
        // Finder and Downloads are sized as dock tiles in every style; outside the dock they are
        // gone anyway.
        for (v in listOf<ImageButton>(binding.finderButton, binding.downloadsButton)) dockTile(v)
        if (mac) dockTile(binding.startButton)
        else {
            val lp = binding.startButton.layoutParams
            // Outside the dock the start button returns to a fixed 40dp square with 8dp padding,
            // undoing the dock tile size.
            lp.width = (40 * d).toInt(); lp.height = lp.width
            binding.startButton.layoutParams = lp
            (8 * d).toInt().let { binding.startButton.setPadding(it, it, it, it) }
        }
        binding.startButton.scaleType = if (mac) ImageView.ScaleType.FIT_CENTER
            else ImageView.ScaleType.CENTER_INSIDE
        binding.startButton.background =
            if (mac) null else ctx.getDrawable(R.drawable.bg_item_ripple)
        if (mac) {
            binding.startButton.setImageResource(R.drawable.ic_dock_launchpad)
            binding.startButton.contentDescription = "Launchpad"
        } else {
            binding.clusterLead.visibility = View.VISIBLE
            binding.startButton.contentDescription = "Start"
        }
        val macTray = if (mac) View.GONE else View.VISIBLE
        binding.tray.visibility = macTray
        binding.traySpacer.visibility = macTray
        // Only FrameLayout params carry a gravity; with other params this placement step is
        // skipped.
        binding.root.layoutParams?.let {
            val fl = it as? FrameLayout.LayoutParams ?: return@let
            // Bar: full width at the bottom. Dock: centred strip above the gesture area.
            fl.width = if (mac) ViewGroup.LayoutParams.WRAP_CONTENT
                       else ViewGroup.LayoutParams.MATCH_PARENT
            fl.gravity = if (mac) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.BOTTOM
            fl.topMargin = if (mac && globalAction != null) (DOCK_TOP_DP * d).toInt() else 0
            // The dock floats 8dp above the gesture strip.
            fl.bottomMargin = if (mac) (DOCK_GAP_DP * d).toInt() + WindowChrome.gestureStrip(ctx) else 0
            binding.root.layoutParams = fl
        }
        // Re-scaling and re-rendering here picks up the new tile sizes and the mac-only running
        // dots.
        applyScale()
        render()
    }

    /** One dock tile: square, as high as the bar minus a gap, slightly inset. */
    private fun dockTile(v: View) {
        val d = ctx.resources.displayMetrics.density
        // Example: a 56dp bar gives 48dp tiles; the tile follows the bar height directly because
        // the dock is not scaled.
        val tile = ((Prefs.taskbarHeightDp(ctx) - 8) * d).toInt()
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        lp.width = tile; lp.height = tile
        lp.marginStart = 0; lp.marginEnd = 0
        v.layoutParams = lp
        (2 * d).toInt().let { v.setPadding(it, it, it, it) }
    }

    /** Start icon: a custom image if chosen, else the style's or the chosen built-in mark. */
    private fun applyStartIcon() {
        // decodeFile returns null for a missing or unreadable file, so a custom image that was
        // chosen but is absent falls back to the style or built-in mark.
        fun custom(): android.graphics.Bitmap? = BitmapFactory.decodeFile(
            File(ctx.filesDir, "start_icon.png").path)
        val bmp = if (Prefs.startIcon(ctx) == "custom") custom() else null
        val style = Prefs.desktopStyle(ctx)
        // Priority: the custom image, then the ubuntu and communicator style marks, then the
        // chosen windows mark, else the default mark.
        when {
            bmp != null -> binding.startButton.setImageBitmap(bmp)
            style == "ubuntu" -> binding.startButton.setImageResource(R.drawable.ic_show_apps)
            style == "communicator" -> binding.startButton.setImageResource(R.drawable.ic_comm_desk)
            Prefs.startIcon(ctx) == "windows" -> binding.startButton.setImageResource(R.drawable.ic_start)
            else -> binding.startButton.setImageResource(R.drawable.ic_bf_start)
        }
    }

    /** Caps the running-apps scroller to the room the other blocks leave; past that it scrolls. */
    private fun fitRunning() {
        val sv = binding.runningScroll
        val b = binding
        // a block's natural width, measured against the bar's height; 0 when gone
        fun natural(v: View): Int {
            if (v.visibility == View.GONE) return 0
            // Measures with unlimited width and at most the bar's height, giving each block's
            // preferred width whatever its current size.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(b.root.height, View.MeasureSpec.AT_MOST))
            return v.measuredWidth
        }
        // need is the strip's full content width, including its start margin.
        val need = b.runningApps.width +
            (b.runningApps.layoutParams as ViewGroup.MarginLayoutParams).marginStart
        val inner = b.root.width - b.root.paddingLeft - b.root.paddingRight
        // The cluster's natural width includes the scroller's current width, so that is subtracted
        // to leave only the cluster's other parts; free is the room left for the scroller and the
        // nav group.
        val free = inner - natural(b.tray) - (natural(b.taskbarCluster) - sv.measuredWidth)
        var width = free - natural(b.navGroup)
        // the centring pad gives way first
        if (need > width && b.navGroup.minimumWidth > 0) {
            // The centring pad is dropped before the strip is capped, so the apps lose centring
            // before they start to scroll.
            b.navGroup.minimumWidth = 0
            width = free - natural(b.navGroup)
        }
        // never narrower than one tile
        val floor = b.runningApps.getChildAt(0)?.width ?: 0
        // WRAP_CONTENT when everything fits; otherwise the room left, but at least one tile's
        // width, even if that overflows.
        val target = if (need > width) width.coerceAtLeast(floor) else ViewGroup.LayoutParams.WRAP_CONTENT
        // Setting the params only when they change avoids a layout request, and with it another
        // call, when nothing moved.
        if (sv.layoutParams.width != target) sv.layoutParams =
            sv.layoutParams.apply { this.width = target }
        sv.outlineProvider = ViewOutlineProvider.BOUNDS
        // clip only while capped
        sv.setClipToOutline(target != ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Rebuilds every tile from scratch on each call. renderAll reaches every attached bar through
     * this method whenever the shared running map or the pins change.
     */
    private fun render() {
        binding.runningApps.removeAllViews()
        val mac = Prefs.desktopStyle(ctx) == "mac"
        // in the dock, Finder carries the running dot of the file manager
        binding.finderButton.foreground =
            if (mac && FileManagerActivity.isOpen)
                ctx.getDrawable(R.drawable.fg_running_dot) else null
        // pinned apps first, then the running ones that aren't pinned
        val pinned = Prefs.pinnedApps(ctx)
        // A pinned package uses its running entry if there is one, else it is resolved; packages
        // that no longer resolve are skipped. Example: pins [a, b] with running {c, a} give the
        // order a, b, c.
        val apps = pinned.mapNotNull { pkg -> running[pkg] ?: resolve(ctx, pkg) } +
            running.values.filter { it.packageName !in pinned }
        for (app in apps) {
            // in the dock, Files is the Finder tile
            if (mac && app.builtin == "files") continue
            val v = LayoutInflater.from(ctx)
                .inflate(R.layout.item_taskbar, binding.runningApps, false) as ImageButton
            v.setImageDrawable(app.icon); v.contentDescription = app.label
            v.tooltipText = app.label
            v.setOnClickListener { activate(ctx, app) }
            v.setOnLongClickListener { showWindowMenu(app, it); true }
            // right click opens the same menu as a long press
            v.setOnContextClickListener { showWindowMenu(app, it); true }
            if (mac) { v.background = null; dockTile(v) }
            // Only running apps get a marker, a dot in the dock and a bar otherwise; pinned apps
            // that are not running have none.
            if (running.containsKey(app.packageName)) v.foreground = ctx.getDrawable(
                if (mac) R.drawable.fg_running_dot else R.drawable.fg_running_bar)
            binding.runningApps.addView(v)
        }
    }

    /**
     * Chooses the menu by what can act on the window. An open LMO window of a non-builtin app
     * comes first, then LMO availability, then devices without freeform windows. The snap menu
     * below appears only when freeform windows are supported.
     */
    private fun showWindowMenu(app: AppInfo, anchor: View) {
        val svc = TaskbarService.instance
        if (app.builtin == null && svc != null && svc.inLmo(app.packageName)) {
            showLmoMenu(app, anchor, svc)
            return
        }
        if (FreeformLauncher.lmoAvailable(ctx)) {
            showLmoFullMenu(app, anchor)
            return
        }
        if (!FreeformLauncher.windowsSupported(ctx)) {
            showFullscreenMenu(app, anchor)
            return
        }
        // The first four items are fixed, so picks 0..3 are matched by index; later items shift
        // with the optional entries and are matched by their text.
        val items = mutableListOf("Snap left", "Snap right", "Maximize", "Restore default size")
        // New window is offered only for non-builtins, split screen only on the overlay, and close
        // only while the app is running.
        if (app.builtin == null) items.add("New window")
        if (globalAction != null) items.add("Split screen")
        items.add(pinLabel(ctx, app))
        val closeText = closeLabel(ctx)
        if (running.containsKey(app.packageName)) items.add(closeText)
        val pick: (Int) -> Unit = { i ->
            when (i) {
                0 -> launch(ctx, app, WindowChrome.snapBounds(ctx, WindowChrome.Snap.LEFT), false)
                1 -> launch(ctx, app, WindowChrome.snapBounds(ctx, WindowChrome.Snap.RIGHT), false)
                2 -> launch(ctx, app, WindowChrome.snapBounds(ctx, WindowChrome.Snap.MAXIMIZE), false)
                3 -> launch(ctx, app, WindowChrome.defaultBounds(ctx, kindOf(app), 0), false)
                else -> when (items[i]) {
                    "New window" -> launch(ctx, app, nextCascadeBounds(ctx, app), true)
                    "Split screen" -> splitWith(app)
                    // Any text not matched above is the pin label, which is why pin toggling is
                    // the fallback.
                    closeText -> close(ctx, app)
                    else -> togglePin(ctx, app)
                }
            }
        }
        showMenu(app.label, items, anchor, pick)
    }

    /**
     * Menu for a window the service reports in LMO: maximize, minimize and close all go through
     * the service.
     */
    private fun showLmoMenu(app: AppInfo, anchor: View, svc: TaskbarService) {
        val closeText = closeLabel(ctx)
        val items = mutableListOf("Maximize / Restore", "Minimize")
        if (globalAction != null) items.add("Split screen")
        val orientation = orientationLabel(ctx, app)
        items.add(orientation)
        items.add(pinLabel(ctx, app))
        items.add(closeText)
        showMenu(app.label, items, anchor) { i ->
            when (items[i]) {
                "Maximize / Restore" -> svc.lmoToggle(app.packageName) { }
                "Minimize" -> svc.lmoMinimize(app.packageName)
                "Split screen" -> splitWith(app)
                // orientation holds the current label text, so comparing against it finds the
                // orientation item.
                orientation -> cycleOrientation(ctx, app)
                closeText -> close(ctx, app)
                else -> togglePin(ctx, app)
            }
        }
    }

    /**
     * For LMO-capable setups without an LMO window of this app: a running app offers Restore down,
     * otherwise Open.
     */
    private fun showLmoFullMenu(app: AppInfo, anchor: View) {
        val isOpen = running.containsKey(app.packageName)
        val closeText = closeLabel(ctx)
        val items = mutableListOf(if (isOpen) "Restore down" else "Open")
        if (globalAction != null) items.add("Split screen")
        val orientation = orientationLabel(ctx, app)
        // Builtins get no orientation entry; the orientation is stored per package and applied by
        // the service.
        if (app.builtin == null) items.add(orientation)
        items.add(pinLabel(ctx, app))
        if (isOpen) items.add(closeText)
        showMenu(app.label, items, anchor) { i ->
            when (items[i]) {
                "Restore down" -> restoreDown(ctx, app)
                "Open" -> open(ctx, app)
                "Split screen" -> splitWith(app)
                orientation -> cycleOrientation(ctx, app)
                closeText -> close(ctx, app)
                else -> togglePin(ctx, app)
            }
        }
    }

    /**
     * Without freeform windows, Open raises the existing task when the app is running and
     * otherwise launches it.
     */
    private fun showFullscreenMenu(app: AppInfo, anchor: View) {
        val isOpen = running.containsKey(app.packageName)
        val closeText = closeLabel(ctx)
        val items = mutableListOf("Open")
        if (globalAction != null) items.add("Split screen")
        val orientation = orientationLabel(ctx, app)
        if (app.builtin == null) items.add(orientation)
        items.add(pinLabel(ctx, app))
        if (isOpen) items.add(closeText)
        showMenu(app.label, items, anchor) { i ->
            when (items[i]) {
                "Open" -> if (isOpen) raise(ctx, app) else open(ctx, app)
                "Split screen" -> splitWith(app)
                orientation -> cycleOrientation(ctx, app)
                closeText -> close(ctx, app)
                else -> togglePin(ctx, app)
            }
        }
    }

    /** Overlay: the Start menu's overlay list. Launcher: the OS menu while the service runs,
     *  else a plain popup. */
    private fun showMenu(title: String, items: List<String>, anchor: View, pick: (Int) -> Unit) {
        // The launcher bar uses OsMenu while the service exists and a PopupMenu otherwise; in both
        // cases the item index is what pick receives.
        if (globalAction == null) {
            if (TaskbarService.instance != null) {
                OsMenu.showList(anchor, items, pick)
                return
            }
            val menu = PopupMenu(ctx, anchor)
            // Each item's id and order equal its list index, so pick gets the same index the
            // callers build their when from.
            items.forEachIndexed { i, s -> menu.menu.add(0, i, i, s) }
            menu.setOnMenuItemClickListener { pick(it.itemId); true }
            menu.show()
            return
        }
        // The overlay bar always uses StartMenu's overlay list, passing the app label as the
        // title.
        StartMenu.overlayMenu(ctx, title, items, anchor, pick)
    }

    internal fun splitWith(app: AppInfo) {
        if (globalAction?.invoke(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN) == true) {
            // The app is launched 800 ms after the split action reports success, with
            // LAUNCH_ADJACENT so it opens beside the current one. A package with no launch intent
            // is skipped without notice.
            clockHandler.postDelayed({
                val cls = builtinActivity(app.builtin)
                val intent = if (cls != null) Intent(ctx, cls)
                    else ctx.packageManager.getLaunchIntentForPackage(app.packageName) ?: return@postDelayed
                // NEW_TASK | MULTIPLE_TASK | LAUNCH_ADJACENT
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
                runCatching { ctx.startActivity(intent) }
            }, 800)
            return
        }
        // Reached by the launcher bar, which has no globalAction, and whenever the action reports
        // failure.
        Toast.makeText(ctx, "Split screen is not supported here", Toast.LENGTH_SHORT).show()
    }

    private fun showCalendar() {
        val d = ctx.resources.displayMetrics.density
        val box = LinearLayout(ctx)
        box.orientation = LinearLayout.VERTICAL
        val side = (16 * d).toInt()
        val gap = (8 * d).toInt()
        box.setPadding(side, (14 * d).toInt(), side, gap)
        val title = TextView(ctx)
        // Locale.ENGLISH keeps the day and month names in English whatever the device locale.
        title.text = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.ENGLISH).format(Date())
        title.textSize = 15f
        title.setTextColor(Color.WHITE)
        box.addView(title)
        box.addView(CalendarView(ctx),
            LinearLayout.LayoutParams((320 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        val dialog = AlertDialog.Builder(ctx).setView(box).create()
        dialog.window?.let { w ->
            if (globalAction != null) w.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            // above the bar, at the bottom-end corner
            w.setGravity(Gravity.BOTTOM or Gravity.END)
            val attrs = w.attributes
            // Because of the gravity, y lifts the dialog from the bottom by the bar's height plus
            // the gap; x is the inset from the end edge.
            attrs.y = binding.root.height + gap
            attrs.x = gap
            w.attributes = attrs
        }
        dialog.show()
    }

    private fun updateClock() {
        // Two lines: the 24-hour time, then day-month-year.
        binding.clock.text = SimpleDateFormat("HH:mm\ndd-MM-yyyy", Locale.ENGLISH).format(Date())
    }

    companion object {
        /** Tray glyphs: Wi-Fi 0..3 bars, cellular 0..4 bars. */
        private val WIFI = intArrayOf(R.drawable.ic_tray_wifi_0, R.drawable.ic_tray_wifi_1,
            R.drawable.ic_tray_wifi_2, R.drawable.ic_tray_wifi_3)
        private val CELL = intArrayOf(R.drawable.ic_tray_cell_0, R.drawable.ic_tray_cell_1,
            R.drawable.ic_tray_cell_2, R.drawable.ic_tray_cell_3, R.drawable.ic_tray_cell_4)

        private const val BASE_DP = 48
        private const val DOCK_GAP_DP = 8
        const val DOCK_EXTRA_DP = 12
        private const val DOCK_PAD_DP = 4
        private const val DOCK_TOP_DP = 4
        /**
         * Shared by all bars. LinkedHashMap keeps insertion order, so unpinned running tiles
         * appear in the order they were added.
         */
        internal val running = LinkedHashMap<String, AppInfo>()
        /**
         * The bars between attach and detach; renderAll and the refresh methods iterate over this
         * list.
         */
        private val instances = ArrayList<Taskbar>()

        var homeVisible = false

        /**
         * Every static change to running, the pins or icons ends here, so all attached bars
         * redraw.
         */
        fun renderAll() = instances.forEach { it.render() }

        /** The running entry of a package, or null. */
        fun runningApp(pkg: String): AppInfo? = running[pkg]

        /** Whether a package has a running tile. */
        fun isRunning(pkg: String): Boolean = pkg in running

        /** Minimized by the user or hidden in LMO. */
        fun isMinimized(pkg: String): Boolean =
            pkg in minimized || pkg in lmoHidden

        /**
         * A snapshot copy, so callers can iterate over it while the map changes.
         */
        fun runningApps(): List<AppInfo> = running.values.toList()

        /**
         * The text depends on both the pin state and the desktop style; every window menu falls
         * back to togglePin when no other item text matches.
         */
        fun pinLabel(c: Context, app: AppInfo): String {
            val pinned = app.packageName in Prefs.pinnedApps(c)
            return when (Prefs.desktopStyle(c)) {
                "mac" -> if (pinned) "Remove from Dock" else "Keep in Dock"
                "ubuntu" -> if (pinned) "Unlock from Launcher" else "Lock to Launcher"
                "communicator" -> if (pinned) "Remove from Desk bar" else "Add to Desk bar"
                else -> if (pinned) "Unpin from taskbar" else "Pin to taskbar"
            }
        }
        /**
         * Example: the windows style shows Close window; every other style shows Quit.
         */
        fun closeLabel(c: Context): String = if (Prefs.desktopStyle(c) == "windows") "Close window" else "Quit"

        /** Closes an app's window: builtins through their own tasks, other apps through the
         *  service; without the service the user is asked to enable it. */
        fun close(c: Context, app: AppInfo, then: () -> Unit = {}) {
            // drops the tile, then continues with the caller's follow-up
            val drop = {
                lmoHidden.remove(app.packageName)
                CloseDropAction(app, then)()
            }
            // Builtins are closed directly by finishing their tasks, and the tile is dropped right
            // away without the service.
            val cls = builtinActivity(app.builtin)
            if (cls != null) {
                // builtins run in this app's own tasks, reachable through appTasks
                ownTasks(c).filter { it.second == cls.name }.forEach { runCatching { it.first.finishAndRemoveTask() } }
                drop()
                return
            }
            val svc = TaskbarService.instance
            // Without the service the tile stays and then is not called.
            if (svc == null) { askService(c, app.packageName); return }
            // The tile is dropped, and then run, only when the service reports the window closed;
            // otherwise both remain as they were.
            svc.closeWindow(app.packageName, app.label) { closed -> if (closed) drop() }
        }

        /** Closes every running app that can be closed; done runs after the last one. */
        fun closeAll(c: Context, done: () -> Unit) {
            // without the service only builtins can be closed
            val apps = running.values.filterNot { TaskbarService.instance == null && builtinActivity(it.builtin) == null }.toList()
            if (apps.isEmpty()) return done()
            var pending = apps.size
            // Each close decrements pending from its follow-up, so done runs with the last drop.
            // With an empty list, done runs at once.
            apps.forEach { close(c, it) { if (--pending == 0) done() } }
        }

        private fun askService(c: Context, pkg: String) {
            // offers the app's details page (force stop) as the alternative
            PermissionPrompt.askAccessibility(c, c.getString(R.string.close_needs_service), false,
                c.getString(R.string.force_stop) to Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", pkg, null)))
        }

        /** LMO: restores a window to its windowed size. */
        fun restoreDown(c: Context, app: AppInfo) {
            // A builtin is restored by its component plus its task id, or -1 when no task or id
            // could be read. Other apps are restored by their launch component, and nothing
            // happens when there is none.
            val cls = builtinActivity(app.builtin)
            if (cls != null) {
                val task = ownTasks(c).firstOrNull { it.second == cls.name }?.first
                val id = task?.let { runCatching {
                    // taskId from API 29, persistentId before that.
                    if (Build.VERSION.SDK_INT >= 29) it.taskInfo.taskId else @Suppress("DEPRECATION") it.taskInfo.persistentId
                }.getOrNull() } ?: -1
                FreeformLauncher.lmoRestore(c, ComponentName(c, cls), id); return
            }
            c.packageManager.getLaunchIntentForPackage(app.packageName)?.component
                ?.let { FreeformLauncher.lmoRestore(c, it) }
        }

        /** This app's own tasks with the class name of their base activity. */
        internal fun ownTasks(c: Context) = runCatching {
            // Pairs each AppTask with its base activity's class name. Tasks whose info cannot be
            // read are skipped, and any overall failure yields an empty list.
            c.getSystemService(ActivityManager::class.java).appTasks.mapNotNull {
                it.runCatching { it.taskInfo.baseIntent.component?.className }.getOrNull()?.let { cls -> it to cls }
            }
        }.getOrNull() ?: emptyList()

        /** The activity of a builtin app, or null for other apps. */
        fun builtinActivity(builtin: String?): Class<out Activity>? = when (builtin) {
            "terminal" -> TerminalActivity::class.java
            "calculator" -> CalculatorActivity::class.java
            "files" -> FileManagerActivity::class.java
            "settings" -> SettingsActivity::class.java
            "notepad" -> NotepadActivity::class.java
            else -> null
        }

        /**
         * The cycle order used by cycleOrientation.
         */
        private val ORIENTATIONS = listOf("auto", "landscape", "portrait")
        fun orientationLabel(c: Context, app: AppInfo): String {
            // Example: a stored landscape reads as Orientation: Landscape.
            val s = Prefs.appOrientation(c, app.packageName).replaceFirstChar { it.uppercase() }
            return "Orientation: $s"
        }
        fun cycleOrientation(c: Context, app: AppInfo) {
            // indexOf gives -1 for a value outside the list, which cycles to auto because (-1+1) %
            // 3 = 0. Otherwise the cycle runs auto → landscape → portrait → auto.
            val next = ORIENTATIONS[(ORIENTATIONS.indexOf(Prefs.appOrientation(c, app.packageName)) + 1) % ORIENTATIONS.size]
            Prefs.setAppOrientation(c, app.packageName, next)
            // The service re-applies orientations; without it the setting is only stored.
            TaskbarService.instance?.applyOrientation()
        }
        fun togglePin(c: Context, app: AppInfo) {
            val pins = Prefs.pinnedApps(c)
            // Adds the package if absent and removes it if present, then redraws because pinned
            // tiles come first.
            Prefs.setPinnedApps(c, if (app.packageName in pins) pins - app.packageName else pins + app.packageName)
            renderAll()
        }

        /**
         * Keyed by desktop style and package, since the shaped icon depends on the style. Only
         * found apps are cached, so misses are queried again every time.
         */
        private val infoCache = ConcurrentHashMap<String, AppInfo>()
        /**
         * Builtins are matched by package name before falling back to the package manager.
         */
        fun resolve(c: Context, pkg: String): AppInfo? =
            StartMenu.builtins(c).firstOrNull { it.packageName == pkg } ?: appInfo(c, pkg)

        /** An app's icon changed: drop its cached entries and refresh its running tile. */
        fun iconChanged(c: Context, pkg: String) {
            // Keys have the form style/package, so removing by suffix drops the entry for every
            // style at once.
            infoCache.keys.removeIf { it.endsWith("/$pkg") }
            // The running copy keeps its label and other fields and only its icon is replaced; if
            // resolve fails, the old icon stays.
            running[pkg]?.let { running[pkg] = it.copy(icon = (resolve(c, pkg) ?: it).icon) }
            renderAll()
        }

        fun appInfo(c: Context, pkg: String): AppInfo? {
            val key = "${Prefs.desktopStyle(c)}/$pkg" // icons depend on the style
            infoCache[key]?.let { return it }
            val pm = c.packageManager
            pm.getLaunchIntentForPackage(pkg) ?: return null // non-launchable packages get no tile
            val ai = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return null
            // The icon is shaped before it is cached.
            val icon = pm.getApplicationIcon(ai).let { IconShape.apply(c, it, pkg) }
            val info = AppInfo(pm.getApplicationLabel(ai).toString(), pkg, icon)
            infoCache[key] = info
            return info
        }

        fun refreshAlignment() = instances.forEach { it.applyAlignment() }

        fun refreshHeight() = instances.forEach { it.applyHeight() }

        fun refreshOpacity() = instances.forEach { it.applyOpacity() }

        fun kindOf(app: AppInfo) = when (app.builtin) {
            "settings" -> WindowChrome.Kind.SETTINGS
            "files" -> WindowChrome.Kind.FILES
            "calculator" -> WindowChrome.Kind.CALC
            else -> WindowChrome.Kind.APP
        }

        private var cascadeIndex = 0
        /**
         * cascadeIndex rises by one on every call, so each new window gets the next cascade
         * position from openBounds.
         */
        fun nextCascadeBounds(c: Context, app: AppInfo): Rect =
            WindowChrome.openBounds(c, kindOf(app), cascadeIndex++)

        /** Launches an app in a window with the given bounds. */
        fun launch(c: Context, app: AppInfo, bounds: Rect, newWindow: Boolean) {
            // Recording the open time lets syncVisible keep the tile for OPEN_GRACE_MS before the
            // window shows as visible. Clearing minimized and lmoHidden marks the window as shown
            // again.
            openedAt[app.packageName] = SystemClock.uptimeMillis()
            minimized.remove(app.packageName)
            lmoHidden.remove(app.packageName)
            val cls = builtinActivity(app.builtin)
            // Builtins go through launchIntent with their own activity; the false here means no
            // new-window request.
            if (cls != null) FreeformLauncher.launchIntent(c, Intent(c, cls), bounds, false)
            else FreeformLauncher.launch(c, app.packageName, bounds, newWindow)
        }

        /** When each package was last opened. */
        internal val openedAt = HashMap<String, Long>()
        /** Last caption action per package: (closed, time). */
        internal val captionHints = HashMap<String, Pair<Boolean, Long>>()
        /** Windows to raise instead of re-launching. */
        internal val minimized = HashSet<String>()
        /** Windows hidden in LMO. */
        internal val lmoHidden = HashSet<String>()
        /**
         * Preference keys: a newline-joined package list, and a string set of LMO-hidden packages.
         */
        private const val KEY_APPS = "taskbar_apps"
        private const val KEY_LMO_HIDDEN = "taskbar_lmo_hidden"
        /**
         * Grace windows for syncVisible: how long a fresh open or caption action counts, and how
         * long after clearing recents new tiles are refused.
         */
        private const val OPEN_GRACE_MS = 4_000L
        private const val CAPTION_GRACE_MS = 3_000L
        private const val CLEARED_GRACE_MS = 2_000L
        /**
         * The uptimeMillis of the last clearedRecents, 0 at start.
         */
        private var clearedAt = 0L
        fun openSettings(c: Context) =
            FreeformLauncher.launchIntent(c, Intent(c, SettingsActivity::class.java),
                WindowChrome.openBounds(c, WindowChrome.Kind.SETTINGS), false)

        /** Opens the file manager, optionally at a directory (created if missing). */
        fun openFiles(c: Context, dir: File?) {
            // A null dir opens the file manager without a target folder.
            dir?.mkdirs()
            FileManagerActivity.show(dir)
            FreeformLauncher.launchIntent(c, Intent(c, FileManagerActivity::class.java),
                WindowChrome.openBounds(c, WindowChrome.Kind.FILES), false)
        }

        /** Opens the terminal at a directory: a new tab if it is open, else its start directory. */
        fun openTerminal(c: Context, dir: File) {
            // live holds the open terminal weakly. When it is gone, pendingCwd is left for the
            // next terminal to pick up; the terminal is brought up either way.
            val activity = TerminalActivity.live?.get()
            if (activity != null) activity.newDefaultTab(dir.absolutePath)
            else TerminalActivity.pendingCwd = dir.absolutePath
            FreeformLauncher.launchIntent(c, Intent(c, TerminalActivity::class.java),
                WindowChrome.defaultBounds(c, WindowChrome.Kind.APP), false)
        }

        /** A click on an app tile: open it, toggle or restore its window, or go to the
         *  desktop when it is already in front. */
        fun activate(ctx: Context, app: AppInfo) {
            // A tap is ignored while the service marks the package busy, and each accepted tap
            // marks it busy for 1.5 s. The cases are checked in order. An app that is not running
            // opens. A non-builtin in LMO toggles, and is raised if the toggle fails. An app
            // hidden in LMO is restored or relaunched. An app already in front shows the desktop.
            // Anything else is raised.
            val svc = TaskbarService.instance
            if (svc?.isBusy(app.packageName) == true) return // ignore repeated taps
            svc?.markBusy(app.packageName, 1_500)
            when {
                app.packageName !in running -> open(ctx, app)
                app.builtin == null && svc?.inLmo(app.packageName) == true ->
                    svc.lmoToggle(app.packageName, ActivateRaise(svc, app, ctx))
                app.packageName in lmoHidden ->
                    if (svc != null) svc.lmoRestoreHidden(app.packageName) {
                        launch(ctx, app, nextCascadeBounds(ctx, app), false)
                    }
                    else launch(ctx, app, nextCascadeBounds(ctx, app), false)
                // A tap on the app already in front shows the desktop; for a non-builtin with the
                // service, bringOverWindows runs first.
                inFront(ctx, app, svc) ->
                    if (app.builtin == null && svc != null) svc.bringOverWindows(app.packageName) {
                        MainActivity.showDesktop(ctx)
                    }
                    else MainActivity.showDesktop(ctx)
                else -> if (app.builtin == null && svc != null) svc.bringOverWindows(app.packageName) {
                    raise(ctx, app)
                } else raise(ctx, app)
            }
        }

        /** Whether the app's window is the one in front. A builtin is in front when this
         *  app is and the front title is the builtin's activity label. */
        private fun inFront(c: Context, app: AppInfo, svc: TaskbarService?): Boolean {
            // Without the service there is no front information, so the app is never treated as in
            // front.
            if (svc == null) return false
            val cls = builtinActivity(app.builtin)
            if (cls == null) return svc.frontPkg == app.packageName
            // Builtins share this app's package, so the package must be in front and the window
            // title must equal the builtin activity's label to tell them apart.
            if (svc.frontPkg != c.packageName) return false
            val label = runCatching { c.packageManager.getActivityInfo(ComponentName(c, cls), 0)
                .loadLabel(c.packageManager).toString() }.getOrNull()
            return label != null && svc.frontTitle == label
        }

        /** Brings an app's existing task to the front, else launches it. */
        internal fun raise(c: Context, app: AppInfo) {
            val cls = builtinActivity(app.builtin)
            if (cls != null) {
                val task = ownTasks(c).firstOrNull { it.second == cls.name }?.first
                if (task != null) {
                    val tid = if (Build.VERSION.SDK_INT >= 29) task.taskInfo.taskId
                              else @Suppress("DEPRECATION") task.taskInfo.persistentId
                    // When the task is found and moved, the method is done; a missing task or a
                    // failed move falls through to a fresh launch at the end.
                    if (runCatching { c.getSystemService(ActivityManager::class.java).moveTaskToFront(tid, 0) }.isSuccess) return
                }
            } else c.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                openedAt[app.packageName] = SystemClock.uptimeMillis()
                minimized.remove(app.packageName)
                lmoHidden.remove(app.packageName)
                // Apps the service marks as user-full are started in fullscreen windowing mode; if
                // the reflective call fails, opts is null and a plain start follows.
                val fullscreen = TaskbarService.instance?.isUserFull(app.packageName) == true
                // fullscreen windowing mode (1) through the hidden ActivityOptions setter
                val opts = if (fullscreen) runCatching {
                    val o = ActivityOptions.makeBasic()
                    o.javaClass.getMethod("setLaunchWindowingMode", Int::class.javaPrimitiveType).invoke(o, 1)
                    o.toBundle()
                }.getOrNull() else null
                // REORDER_TO_FRONT brings an existing activity forward instead of creating
                // another; a start that throws falls through to launch.
                if (runCatching { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), opts) }.isSuccess) return
            }
            // Reached for builtins without a movable task, for packages without a launch intent,
            // and after failed starts.
            launch(c, app, nextCascadeBounds(c, app), false)
        }

        /** Opens an app and adds its running tile. */
        fun open(c: Context, app: AppInfo) {
            val svc = TaskbarService.instance
            // User-full apps open through raise so they take the fullscreen path; others launch at
            // the next cascade position.
            if (svc?.isUserFull(app.packageName) == true) raise(c, app) else launch(c, app, nextCascadeBounds(c, app), false)
            // put returns the previous entry, so the bars redraw only when the tile is new.
            if (running.put(app.packageName, app) == null) renderAll()
        }

        /** Win+E: Files. */
        fun winE(a: Activity, e: KeyEvent): Boolean {
            // Returns true for every Win+E event, consuming key-down, repeats and key-up, but only
            // the first key-down opens Files.
            if (e.keyCode != KeyEvent.KEYCODE_E || !e.isMetaPressed) return false
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) openFiles(a, null)
            return true
        }

        /** Win+V: clipboard. */
        fun winV(a: Activity, e: KeyEvent): Boolean {
            if (e.keyCode != KeyEvent.KEYCODE_V || !e.isMetaPressed) return false
            // act once per press; repeats and key-up are only consumed
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) ClipboardActivity.open(a)
            return true
        }

        /** Win+Tab: Task View. */
        fun winTab(a: Activity, e: KeyEvent): Boolean {
            if (e.keyCode != KeyEvent.KEYCODE_TAB || !e.isMetaPressed) return false
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) TaskViewActivity.open(a)
            return true
        }

        /** An LMO window was minimized. */
        fun lmoMinimized(pkg: String) {
            // A minimize counts as a caption action with closed=false, so syncVisible keeps the
            // tile through lmoHidden instead of dropping it.
            lmoHidden.add(pkg)
            captionAction(pkg, closed = false)
        }

        /** Records a close or minimize through a window caption. */
        fun captionAction(pkg: String, closed: Boolean) {
            // Stamped with uptimeMillis. syncVisible drops hints older than CAPTION_GRACE_MS and
            // takes a fresh closed=true as a reason to drop a tile that is not visible.
            captionHints[pkg] = closed to SystemClock.uptimeMillis()
        }

        /** Windows with these labels were closed: drop their tiles. */
        fun closedByLabel(labels: Set<String>) {
            // removeAll on the map's values view removes the matching entries from running itself;
            // builtins with those labels are kept.
            if (running.values.removeAll(ClosedByLabelFilter(labels))) renderAll()
        }

        /** Recents shows all windows: drop tiles of apps neither shown last time nor
         *  matching any of these labels. */
        fun recentsShowsAll(labels: Set<String>) {
            // Example: a running app labelled Mail survives if a recents label is Mail or contains
            // mail in any case, or if it was visible at the last sync. Builtins are never dropped
            // here.
            val ghosts = running.values.filter {
                it.builtin == null && it.packageName !in lastShown &&
                    labels.none { l -> l == it.label || l.contains(it.label, ignoreCase = true) }
            }
            // The minimized and LMO marks are cleared along with the tile, so a later re-add
            // starts without them.
            ghosts.forEach { running.remove(it.packageName); minimized.remove(it.packageName); lmoHidden.remove(it.packageName) }
            if (ghosts.isNotEmpty()) renderAll()
        }

        /**
         * The visible package set from the previous syncVisible.
         */
        private var lastShown: Set<String> = emptySet()
        /** Recent apps were cleared: drop the non-builtin tiles. */
        fun clearedRecents() {
            // The time stamp makes seenInRecents and syncVisible refuse to add tiles for the next
            // 2 seconds; builtins keep their tiles.
            clearedAt = SystemClock.uptimeMillis()
            if (running.values.removeAll(ClearedRecentsFilter)) renderAll()
        }

        /** Apps seen in recents get a minimized tile. */
        fun seenInRecents(c: Context, pkgs: Collection<String>) {
            if (justCleared()) return
            var added = false
            // Each new app gets a tile marked minimized, and also LMO-hidden unless apps open
            // maximized, so a later tap takes the restore or raise path instead of opening it.
            for (pkg in pkgs) if (pkg !in running) {
                val info = appInfo(c, pkg) ?: continue
                running[pkg] = info
                minimized.add(pkg)
                if (!Prefs.openMaximized(c)) lmoHidden.add(pkg)
                added = true
            }
            if (added) {
                // Persisting here keeps the list for loadApps on a later start.
                saveApps(c)
                renderAll()
            }
        }

        private var appsLoaded = false
        private var appsSaved = ""
        /**
         * Blank entries are filtered out, and a missing key gives an empty list.
         */
        fun savedApps(c: Context): List<String> = Prefs.prefs(c).getString(KEY_APPS, null)
            ?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
        private fun loadApps(c: Context) {
            // Runs once per process, since appsLoaded stays true afterwards.
            if (appsLoaded) return
            appsLoaded = true
            // restore the saved apps that were hidden in LMO
            val hidden = Prefs.prefs(c).getStringSet(KEY_LMO_HIDDEN, null) ?: emptySet()
            // Only saved apps that were also LMO-hidden are restored, each as a minimized, hidden
            // tile.
            for (pkg in savedApps(c)) if (pkg in hidden && pkg !in running) {
                val info = appInfo(c, pkg) ?: continue
                running[pkg] = info; minimized.add(pkg); if (pkg in hidden) lmoHidden.add(pkg)
            }
            // The baseline matches what saveApps would write, so the first save after loading
            // writes only if the list or the hidden set changed.
            appsSaved = running.values.filter { it.builtin == null }.joinToString("\n") { it.packageName }
            hiddenSaved = lmoHidden.toSet()
        }
        private var hiddenSaved = emptySet<String>()
        private fun saveApps(c: Context) {
            // Builtins are never persisted, and the comparison uses the newline-joined package
            // list and the LMO-hidden set, so a minimize alone is saved too.
            val now = running.values.filter { it.builtin == null }.joinToString("\n") { it.packageName }
            if (now == appsSaved && lmoHidden == hiddenSaved) return // unchanged: no write
            appsSaved = now
            hiddenSaved = lmoHidden.toSet()
            Prefs.prefs(c).edit().putString(KEY_APPS, now)
                .putStringSet(KEY_LMO_HIDDEN, lmoHidden.toSet()).apply()
        }

        /** Syncs the running tiles with the packages visible on screen. */
        fun syncVisible(c: Context, visiblePackages: Set<String>, windowsHidden: Boolean) {
            var changed = !appsLoaded // first sync: the restored apps need a render
            loadApps(c)
            // Visible packages that are not running yet get a tile, except within the grace period
            // after clearing recents.
            if (!justCleared()) for (pkg in visiblePackages) if (pkg !in running) {
                val info = appInfo(c, pkg) ?: continue
                running[pkg] = info
                changed = true
            }
            // with the windows hidden nothing can be dropped
            if (windowsHidden) { saveApps(c); if (changed) renderAll(); return }
            val now = SystemClock.uptimeMillis()
            // Entries older than their grace are pruned first, so only recent opens and caption
            // actions protect or drop tiles below.
            openedAt.values.removeAll { now - it > OPEN_GRACE_MS }
            captionHints.values.removeAll { now - it.second > CAPTION_GRACE_MS }
            // class names of this app's own tasks, read only when needed
            val live by lazy { ownTasks(c).map { it.second }.toSet() }
            // A tile that is not visible now is dropped when a builtin's task is gone, when a
            // caption close is fresh, or when a non-builtin was neither opened in the last 4 s nor
            // minimized nor LMO-hidden. Example: an app opened 2 s ago and not yet visible stays;
            // at 5 s it goes unless it is minimized.
            if (running.values.removeAll { app ->
                    app.packageName !in visiblePackages && when {
                        // builtins stay while their task does
                        app.builtin != null -> builtinActivity(app.builtin)?.name !in live
                        captionHints[app.packageName]?.first == true -> true
                        else -> app.packageName !in openedAt && app.packageName !in minimized &&
                            app.packageName !in lmoHidden
                    }
                }) changed = true
            // Stored for recentsShowsAll, which keeps the tiles seen at this sync.
            lastShown = visiblePackages
            saveApps(c)
            if (changed) renderAll()
        }

        /**
         * True within 2 s of the last clearedRecents.
         */
        private fun justCleared() = SystemClock.uptimeMillis() - clearedAt < CLEARED_GRACE_MS
    }

}
