/*
 * The quick panel the taskbar's tray opens: a window above the bar at its end corner (an
 * accessibility overlay when the bar is the overlay one) with a grid of tiles (Wi-Fi, Bluetooth,
 * Do Not Disturb, airplane mode, auto-rotate, night display, battery saver, location,
 * flashlight) and the brightness and volume sliders. A tile writes its setting directly where the
 * app may; otherwise TaskbarService taps the matching Android quick-settings tile. Wi-Fi,
 * Bluetooth and volume have detail views that replace the grid: the nearby networks with an
 * in-panel connect, the paired devices, and one slider per audio stream.
 */
package com.elvinor.braindesktop

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/** The tray's quick settings panel. */
class QuickPanel(val ctx: Context, private val overlay: Boolean) {

    /** One tile: its label and icon, the state it reads, what a tap does and its detail view. */
    class Tile(
        val label: String,
        val icon: Int,
        val on: () -> Boolean,
        val click: (Tile) -> Unit,
        val detail: (() -> Unit)? = null
    ) {
        internal var pill: View? = null
    }

    /** True while a connect runs; taps are dropped until it reports back. */
    var busy = false

    private val density = ctx.resources.displayMetrics.density
    private val cr = ctx.contentResolver
    private val wifi = ctx.getSystemService(WifiManager::class.java)
    private val bt: BluetoothAdapter? = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val body = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_quick_panel)
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }
    private val home = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val brightness = SeekBar(ctx).apply { max = 255 }
    private val volume = SeekBar(ctx)
    private var dialog: Dialog? = null

    private val tiles = listOf(
        Tile("Wi-Fi", R.drawable.ic_tray_wifi, { wifi?.isWifiEnabled == true },
            { toggleWifi(RefreshAfterTap(this)) }, WifiDetailAction(this)),
        Tile("Bluetooth", R.drawable.ic_qs_bluetooth, BtOnState(this), { toggleBt() }, BtDetailAction(this)),
        DndActive(nm).let { Tile("Do not disturb", R.drawable.ic_qs_dnd, it, DndTileAction(nm, it, this, DND)) },
        Tile("Airplane mode", R.drawable.ic_qs_airplane, AirplaneOn(cr), systemToggle(AIRPLANE)),
        AutoRotateOn(cr).let { Tile("Auto-rotate", R.drawable.ic_set_rotate, it, direct(ROTATE, it, DirectAutoRotate(cr))) },
        NightDisplayOn(cr).let { Tile("Night light", R.drawable.ic_qs_moon, it, direct(NIGHT, it, DirectNightDisplay(cr))) },
        { Settings.Global.getInt(cr, "low_power", 0) == 1 }.let {
            Tile("Battery saver", R.drawable.ic_qs_leaf, it, direct(SAVER, it, DirectLowPower(cr)))
        },
        { ctx.getSystemService(LocationManager::class.java)?.isLocationEnabled == true }.let {
            Tile("Location", R.drawable.ic_qs_location, it, direct(LOCATION, it, DirectLocationMode(cr)))
        },
        Tile("Flashlight", R.drawable.ic_qs_flashlight, NeverOn, systemToggle(FLASHLIGHT))
    )

    init {
        tiles.chunked(3).forEach { row ->
            home.addView(LinearLayout(ctx).apply { row.forEach { addView(tileView(it), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) } })
        }
        brightness.setOnSeekBarChangeListener(SliderSeekListener { setBrightness(it) })
        home.addView(slider(R.drawable.ic_qs_sun, brightness, null))
        volume.max = audio?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15
        volume.setOnSeekBarChangeListener(SliderSeekListener { audio?.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) })
        home.addView(slider(R.drawable.ic_tray_volume, volume, VolumeDetailAction(this)))
        body.addView(home)
    }

    private fun dp(v: Int) = (v * density).toInt()

    /** Opens the panel above the bar at its end corner. */
    fun show() {
        refresh()
        val d = Dialog(ctx)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(body)
        d.setCanceledOnTouchOutside(true)
        d.window?.let { w ->
            if (overlay) w.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val attrs = w.attributes
            attrs.width = dp(360)
            WindowChrome.nearTray(ctx, attrs, dp(8))
            w.attributes = attrs
        }
        d.show()
        dialog = d
    }

    private fun dismiss() {
        dialog?.dismiss()
    }

    /** Re-reads every tile's state and the sliders. */
    fun refresh() {
        for (t in tiles) t.pill?.isSelected = t.on()
        brightness.progress = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128)
        volume.progress = audio?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
    }

    /** A tile's pill: accent while on (selected), dim while off. */
    private fun pill() = StateListDrawable().apply {
        fun shape(color: Int) = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(color) }
        addState(intArrayOf(android.R.attr.state_selected), shape(0xFF4CC2FF.toInt()))
        addState(intArrayOf(), shape(0x33FFFFFF))
    }

    private fun tileView(t: Tile) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(4), dp(4), dp(4), dp(8))
        val pill = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            background = pill()
            addView(icon(t.icon, 20), LinearLayout.LayoutParams(dp(20), dp(20)).apply { setMargins(dp(12), 0, dp(12), 0) })
            contentDescription = t.label
            setOnClickListener { if (!busy) t.click(t) }
        }
        t.pill = pill
        val top = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
        top.addView(pill, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
        t.detail?.let { open ->
            top.addView(icon(R.drawable.ic_qs_list, 16).apply {
                contentDescription = t.label + " list"
                setPadding(dp(4), dp(12), dp(4), dp(12))
                setOnClickListener { if (!busy) open() }
            })
        }
        addView(top)
        addView(text(t.label, 12f).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    }

    private fun icon(res: Int, size: Int) = ImageView(ctx).apply {
        setImageResource(res)
        minimumWidth = dp(size)
        minimumHeight = dp(size)
    }

    private fun text(s: CharSequence, size: Float) = TextView(ctx).apply {
        text = s
        textSize = size
        setTextColor(Color.WHITE)
    }

    private fun slider(res: Int, bar: SeekBar, more: (() -> Unit)?) = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(8), 0, 0)
        addView(icon(res, 20), LinearLayout.LayoutParams(dp(20), dp(20)))
        addView(bar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (more != null) addView(icon(R.drawable.ic_qs_list, 16).apply {
            setPadding(dp(4), dp(4), dp(4), dp(4))
            setOnClickListener { if (!busy) more() }
        })
    }

    private fun setBrightness(p: Int) {
        if (!Settings.System.canWrite(ctx)) {
            ask(PermissionPrompt.BRIGHTNESS, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + ctx.packageName)))
            return
        }
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, p)
    }

    /** A tile that writes its setting; without the right to, the system tile is tapped instead. */
    private fun direct(key: String, on: () -> Boolean, write: (Boolean) -> Unit): (Tile) -> Unit = { t ->
        if (runCatching { write(!on()) }.isSuccess) refresh() else systemToggle(key)(t)
    }

    /** Taps Android's own quick-settings tile [key], then re-reads the panel. */
    fun systemToggle(key: String): (Tile) -> Unit = { clickTile(key, null, SystemToggleRefresh(this)) }

    /**
     * Has TaskbarService tap the quick-settings tile [key] (and then the view [thenViewId] of the
     * dialog it opens); [done] runs once it has. Without the service the user is asked to turn it on.
     */
    fun clickTile(key: String, thenViewId: String?, done: () -> Unit) {
        val svc = TaskbarService.instance
        if (svc == null) {
            dismiss()
            PermissionPrompt.askAccessibility(ctx, "The quick panel switches $key through the taskbar service.")
            return
        }
        svc.clickSystemTile(key, thenViewId) { body.post(done) }
    }

    /** Opens a settings screen and closes the panel. */
    fun open(intent: Intent) {
        dismiss()
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Closes the panel and explains [d] before opening [settings]. */
    fun ask(d: Disclosure, settings: Intent) {
        dismiss()
        PermissionPrompt.ask(ctx, d, settings)
    }

    /** Has Home ask for a runtime permission: [kind] "" is Bluetooth, null is Wi-Fi (location). */
    private fun askPerms(kind: String?) {
        open(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_REQUEST_PERMS).putExtra("kind", kind))
    }

    private fun granted(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Switches Wi-Fi where the app may, else through the system tile; then runs [done]. */
    fun toggleWifi(done: () -> Unit) {
        val wm = wifi ?: return
        @Suppress("DEPRECATION")
        if (wm.setWifiEnabled(!wm.isWifiEnabled)) body.postDelayed(done, 300L)
        // From Android 12 the Internet tile opens a dialog, whose wifi_toggle switches Wi-Fi.
        else clickTile(WIFI, if (Build.VERSION.SDK_INT >= 31) "wifi_toggle" else null, done)
    }

    private fun toggleBt() {
        val a = bt ?: return
        @Suppress("DEPRECATION", "MissingPermission")
        val ok = runCatching { if (btOn()) a.disable() else a.enable() }.getOrDefault(false)
        if (ok) body.postDelayed(RefreshAfterBt(this), 300L)
        else clickTile(BT, if (Build.VERSION.SDK_INT >= 34) "bluetooth_toggle" else null, SystemToggleRefresh(this))
    }

    fun btOn() = bt?.isEnabled == true

    /** BluetoothDevice.isConnected is hidden; BrainDesktopApp exempts the hidden API. */
    fun isConnected(d: BluetoothDevice) =
        runCatching { BluetoothDevice::class.java.getMethod("isConnected").invoke(d) as Boolean }.getOrDefault(false)

    /** Replaces the grid with a detail view: back, title and an on/off switch; returns its list. */
    private fun detail(title: String, on: Boolean, toggle: (() -> Unit)?): LinearLayout {
        body.removeAllViews()
        body.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(R.drawable.ic_nav_back, 20).apply {
                contentDescription = "Back"
                setPadding(0, 0, dp(12), 0)
                setOnClickListener { main() }
            })
            addView(text(title, 16f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (toggle != null) addView(Switch(ctx).apply {
                isChecked = on
                setOnClickListener { if (!busy) toggle() else isChecked = !isChecked }
            })
        })
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ScrollView(ctx).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)))
        return list
    }

    /** Back from a detail view to the grid. */
    private fun main() {
        body.removeAllViews()
        body.addView(home)
        refresh()
    }

    private fun note(list: LinearLayout, s: String, click: (() -> Unit)? = null) {
        list.addView(text(s, 13f).apply {
            setPadding(0, dp(16), 0, dp(16))
            click?.let { c -> setOnClickListener { c() } }
        })
    }

    private fun row(title: String, status: String) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(10), dp(8), dp(10))
        addView(text(title, 14f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        addView(text(status, 12f).apply { alpha = 0.7f })
    }

    /** The nearby networks, the current one first, then by signal. */
    @Suppress("DEPRECATION")
    fun wifiDetail() {
        val wm = wifi ?: return
        val list = detail("Wi-Fi", wm.isWifiEnabled, WifiToggleAction(this))
        if (!wm.isWifiEnabled) return note(list, "Wi-Fi is off.")
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION))
            return note(list, "Allow location to list networks.") { askPerms(null) }
        wm.startScan()
        val current = wm.connectionInfo?.ssid?.removeSurrounding("\"") ?: ""
        val nets = wm.scanResults.filter { !it.SSID.isNullOrEmpty() }
            .sortedWith(WifiLevelTiebreak(WifiCurrentFirst(current))).distinctBy { it.SSID }
        if (nets.isEmpty()) note(list, "No networks found.")
        for (r in nets) list.addView(wifiRow(r, r.SSID == current))
    }

    @Suppress("DEPRECATION")
    private fun wifiRow(r: ScanResult, connected: Boolean): LinearLayout {
        val secure = listOf("WEP", "PSK", "SAE", "EAP").any { it in r.capabilities }
        val row = row(r.SSID, if (connected) "Connected" else if (secure) "Secured" else "Open")
        if (connected) return row
        // A tap expands the row with a password field (secured networks) and a Connect button.
        row.setOnClickListener {
            if (busy || row.childCount > 2) return@setOnClickListener
            val pass = EditText(ctx).apply {
                hint = "Password"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setTextColor(Color.WHITE)
                visibility = if (secure) View.VISIBLE else View.GONE
            }
            row.addView(pass)
            val button = text("Connect", 14f).apply { gravity = Gravity.END; setPadding(dp(8), dp(8), dp(8), dp(8)) }
            button.setOnClickListener {
                if (busy) return@setOnClickListener
                val svc = TaskbarService.instance ?: return@setOnClickListener open(Intent(Settings.ACTION_WIFI_SETTINGS))
                busy = true
                button.text = "Connecting…"
                svc.connectWifi(WIFI, r.SSID, if (secure) pass.text.toString() else null,
                    ExpandConnectResult(this, row, button, secure, pass))
            }
            row.addView(button)
        }
        return row
    }

    /** The paired devices, connected ones first; a tap connects one. */
    fun btDetail() {
        val list = detail("Bluetooth", btOn(), BtDetailClickTile(this, BT))
        if (!btOn()) return note(list, "Bluetooth is off.")
        if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT))
            return note(list, "Allow access to list devices.") { askPerms("") }
        @Suppress("MissingPermission")
        val devices = bt?.bondedDevices.orEmpty().sortedWith(BtDeviceComparator(this))
        if (devices.isEmpty()) note(list, "No paired devices.")
        for (d in devices) {
            @Suppress("MissingPermission")
            val name = d.name ?: d.address
            list.addView(row(name, if (isConnected(d)) "Connected" else "Paired").apply {
                setOnClickListener { BtDetailConnect(TaskbarService.instance, this@QuickPanel, BT, name)() }
            })
        }
    }

    /** One slider per audio stream. */
    fun volumeDetail() {
        val am = audio ?: return
        val list = detail("Volume", false, null)
        for ((label, stream) in listOf("Media" to AudioManager.STREAM_MUSIC, "Ring" to AudioManager.STREAM_RING,
                "Notifications" to AudioManager.STREAM_NOTIFICATION, "Alarm" to AudioManager.STREAM_ALARM)) {
            list.addView(text(label, 13f).apply { setPadding(0, dp(8), 0, 0) })
            list.addView(SeekBar(ctx).apply {
                max = am.getStreamMaxVolume(stream)
                progress = am.getStreamVolume(stream)
                // Ring and notification volume may not change under Do Not Disturb.
                setOnSeekBarChangeListener(SliderSeekListener { runCatching { am.setStreamVolume(stream, it, 0) } })
            })
        }
    }

    companion object {
        /** Android quick-settings tile labels TaskbarService looks for. */
        private val WIFI = if (Build.VERSION.SDK_INT >= 31) "Internet" else "Wi-Fi"
        private const val BT = "Bluetooth"
        private const val DND = "Do Not Disturb"
        private const val AIRPLANE = "Airplane mode"
        private const val ROTATE = "Auto-rotate"
        private const val NIGHT = "Night Light"
        private const val SAVER = "Battery Saver"
        private const val LOCATION = "Location"
        private const val FLASHLIGHT = "Flashlight"

        fun directInt(on: Boolean) = if (on) 1 else 0
    }
}
