/*
 * Keeps the desktop shell's user settings in one private SharedPreferences file, with a getter and
 * setter per setting. Each getter supplies a default on read, and numeric settings are clamped
 * into range both on read and on write. A few setters also act on the system: the rotation lock
 * writes Settings.System rotation values, and the desktop style switches which launcher activity
 * component is enabled. screenOrientation combines the per-app orientation, the rotation lock and
 * the global orientation into one ActivityInfo constant. migrateTaskbarDefaults runs once, guarded
 * by a marker key, so later calls do nothing.
 */
package com.elvinor.braindesktop

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager

object Prefs {
  private const val FILE = "brain_desktop_prefs"
  /**
   * Every accessor goes through this, so all keys share one file and one namespace, including the
   * per-app keys built from "orientation_" plus a package name.
   */
  fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  const val KEY_STATUSBAR = "show_statusbar" // default OFF
  const val KEY_WALLPAPER = "wallpaper_uri"
  const val KEY_TASKBAR_ALWAYS = "taskbar_always" // pin the taskbar visible
  const val KEY_APP_BAR = "app_bar"               // header bar on launched apps
  const val KEY_AUTO_BARS = "auto_bars"
  // User-defined taskbar metrics. Height in dp, opacity as an int percentage.
  const val KEY_TASKBAR_HEIGHT = "taskbar_height_dp"
  const val KEY_TASKBAR_OPACITY = "taskbar_opacity"
  /**
   * These bounds are applied by both taskbarHeightDp and setTaskbarHeightDp; opacity is clamped
   * the same way to TASKBAR_MIN_OPACITY..100.
   */
  const val TASKBAR_MIN_DP = 32
  const val TASKBAR_MAX_DP = 96
  const val TASKBAR_MIN_OPACITY = 30

  // Pin the system rotation to the chosen orientation (via
  // Settings.System.user_rotation / accelerometer_rotation).
  const val KEY_ROTATION_LOCK = "rotation_lock"

  fun rotationLock(c: Context) = prefs(c).getBoolean(KEY_ROTATION_LOCK, false)
  /**
   * Both flags go into a single apply(), and then pinSystemRotation reads them back; apply()
   * updates the in-memory values at once, so that read sees the new state. If WRITE_SETTINGS is
   * missing, the preference is still saved and the false result is dropped, so a later
   * pinSystemRotation call can apply it.
   */
  fun setRotationLock(c: Context, v: Boolean) {
    // Remember which orientation the user was in when switching the lock,
    // so the pinned rotation matches it.
    val wantLandscape =
      c.resources.configuration.orientation ==
        android.content.res.Configuration.ORIENTATION_LANDSCAPE
    prefs(c).edit()
      .putBoolean(KEY_ROTATION_LOCK, v)
      .putBoolean(KEY_ROTATION_LOCK_LANDSCAPE, wantLandscape)
      .apply()
    pinSystemRotation(c)
  }

  /** Apply / release the system rotation pin per [rotationLock]. Returns
   *  false if WRITE_SETTINGS hasn't been granted yet. */
  fun pinSystemRotation(c: Context): Boolean {
    // Without the permission, the method returns before any system setting is touched.
    if (!android.provider.Settings.System.canWrite(c)) return false
    val cr = c.contentResolver
    if (!rotationLock(c)) {
      // Release: auto-rotate again.
      android.provider.Settings.System.putInt(
        cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 1)
      return true
    }
    val dm = c.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val display = dm.getDisplay(android.view.Display.DEFAULT_DISPLAY)
    // Defaults to true, as in screenOrientation, so a lock with no stored orientation means
    // landscape.
    val wantLandscape =
      prefs(c).getBoolean(KEY_ROTATION_LOCK_LANDSCAPE, true)
    val metrics = android.util.DisplayMetrics()
    display.getRealMetrics(metrics)
    // Compares the current real pixel size, not the rotation value, to tell whether the screen's
    // shape already matches the wanted orientation.
    val naturalIsLandscape = metrics.widthPixels > metrics.heightPixels
    // Rotation values 0..3 are quarter turns. For example, with the screen portrait at rotation 0
    // and landscape wanted, the shapes differ, so USER_ROTATION becomes (0 + 1) % 4 = 1; from
    // rotation 3 it wraps to 0. When the shapes match, the current rotation is pinned as it is.
    val rotation = if (naturalIsLandscape == wantLandscape) {
      display.rotation
    } else {
      // The screen has the other orientation: turn one step (90°) on the 0..3 ring.
      (display.rotation + 1) % 4
    }
    // The fixed rotation is stored first and auto-rotate is switched off second, so the system has
    // the pinned value by the time the accelerometer stops driving rotation.
    android.provider.Settings.System.putInt(
      cr, android.provider.Settings.System.USER_ROTATION, rotation)
    android.provider.Settings.System.putInt(
      cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0)
    return true
  }

  private const val KEY_ROTATION_LOCK_LANDSCAPE = "rotation_lock_landscape"

  // Per-app orientation (auto | portrait | landscape), keyed by package name.
  fun appOrientation(c: Context, pkg: String): String =
    prefs(c).getString("orientation_$pkg", "auto") ?: "auto"
  /**
   * The value is stored as given; anything other than "landscape" or "portrait" behaves as auto in
   * screenOrientation.
   */
  fun setAppOrientation(c: Context, pkg: String, v: String) {
    prefs(c).edit().putString("orientation_$pkg", v).apply()
  }

  /** Screen orientation for an app window. The app's own orientation choice
   *  comes first (landscape ↔ sensorLandscape, portrait ↔ sensorPortrait);
   *  then the rotation lock (fixed landscape or portrait); then the global
   *  orientation; otherwise unspecified, so the device auto-rotates. */
  fun screenOrientation(c: Context, front: String? = null): Int {
    // A null front package skips the per-app step and goes straight to the rotation lock.
    val appPin = front?.let { appOrientation(c, it) } ?: "auto"
    // Example: the global orientation is "landscape" with the lock off, which gives the sensor
    // variant, so either landscape direction is allowed.
    if (appPin == "landscape") return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    if (appPin == "portrait") return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    // With the front app on "auto" and the lock on, the stored lock orientation wins over the
    // global orientation.
    if (rotationLock(c)) {
      // The lock returns fixed, non-sensor constants, matching the single rotation that
      // pinSystemRotation pins.
      return if (prefs(c).getBoolean(KEY_ROTATION_LOCK_LANDSCAPE, true))
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      else
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    return when (orientation(c)) {
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED // auto-rotate
    }
  }

  const val KEY_ORIENTATION = "orientation" // auto | portrait | landscape
  // default ON: auto-hide the soft nav bar (swipe up to reveal)
  const val KEY_HIDE_NAV = "hide_nav"
  // Whether apps and files open maximized (default on).
  const val KEY_OPEN_MAXIMIZED = "open_maximized"
  const val KEY_FREEFORM_WINDOWS = "freeform_windows"
  // Centered taskbar layout (default on).
  const val KEY_TASKBAR_CENTER = "taskbar_center"
  // The taskbar's search widget: "box" (the search field, default) or "icon".
  const val KEY_TASKBAR_SEARCH = "taskbar_search"
  // Back / home / recents buttons on the taskbar (default on).
  const val KEY_TASKBAR_NAV = "taskbar_nav"
  // Show the battery as a percentage (not just the icon).
  const val KEY_TASKBAR_BATTERY_PCT = "taskbar_battery_pct"
  // Show a quick-settings button on the taskbar (default on).
  const val KEY_TASKBAR_SETTINGS = "taskbar_settings"
  // Start-button icon: the built-in "elvinor" or a custom image file.
  const val KEY_START_ICON = "start_icon"
  const val START_ICON_FILE = "start_icon.png"
  // File-manager layout. Without a stored view, fm_grid picks it:
  // true = "medium" icons, false (default) = "details".
  const val KEY_FM_GRID = "fm_grid"
  const val KEY_FM_VIEW = "fm_view"

  const val KEY_SCALE = "ui_scale" // 70..175 %

  /**
   * The value is clamped on read too, so a stored value outside 70..175, for example 200, reads
   * back as 175; the default is 100.
   */
  fun scale(c: Context): Int = prefs(c).getInt(KEY_SCALE, 100).coerceIn(70, 175)
  fun setScale(c: Context, v: Int) = prefs(c).edit().putInt(KEY_SCALE, v.coerceIn(70, 175)).apply()

  fun taskbarCenter(c: Context): Boolean = prefs(c).getBoolean(KEY_TASKBAR_CENTER, true)
  fun setTaskbarCenter(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_TASKBAR_CENTER, v).apply()
  fun taskbarSearch(c: Context): String = prefs(c).getString(KEY_TASKBAR_SEARCH, "box") ?: "box"
  fun setTaskbarSearch(c: Context, v: String) = prefs(c).edit().putString(KEY_TASKBAR_SEARCH, v).apply()
  fun taskbarNav(c: Context): Boolean = prefs(c).getBoolean(KEY_TASKBAR_NAV, true)
  fun setTaskbarNav(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_TASKBAR_NAV, v).apply()
  fun taskbarBatteryPercent(c: Context): Boolean = prefs(c).getBoolean(KEY_TASKBAR_BATTERY_PCT, false)
  fun setTaskbarBatteryPercent(c: Context, v: Boolean) =
    prefs(c).edit().putBoolean(KEY_TASKBAR_BATTERY_PCT, v).apply()
  fun taskbarSettings(c: Context): Boolean = prefs(c).getBoolean(KEY_TASKBAR_SETTINGS, true)
  fun setTaskbarSettings(c: Context, v: Boolean) =
    prefs(c).edit().putBoolean(KEY_TASKBAR_SETTINGS, v).apply()
  fun hideNav(c: Context) = prefs(c).getBoolean(KEY_HIDE_NAV, true)
  fun setHideNav(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_HIDE_NAV, v).apply()
  fun orientation(c: Context): String = prefs(c).getString(KEY_ORIENTATION, "auto") ?: "auto"
  fun setOrientation(c: Context, v: String) = prefs(c).edit().putString(KEY_ORIENTATION, v).apply()
  fun fmGrid(c: Context) = prefs(c).getBoolean(KEY_FM_GRID, false)
  fun setFmGrid(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_FM_GRID, v).apply()
  /**
   * An explicit fm_view wins; only when none is stored does fm_grid choose between "medium" and
   * "details".
   */
  fun fmView(c: Context): String = prefs(c).getString(KEY_FM_VIEW, null) ?: if (fmGrid(c)) "medium" else "details"
  fun setFmView(c: Context, v: String) = prefs(c).edit().putString(KEY_FM_VIEW, v).apply()
  fun promo(c: Context) = prefs(c).getBoolean("show_brain_apps_promo", true)
  fun setPromo(c: Context, v: Boolean) = prefs(c).edit().putBoolean("show_brain_apps_promo", v).apply()
  fun dockWarnMuted(c: Context) = prefs(c).getBoolean("dock_warn_muted", false)
  fun setDockWarnMuted(c: Context, v: Boolean) {
    // Writes only when the value actually changes, so repeated calls with the same value cause no
    // edit.
    if (dockWarnMuted(c) != v) prefs(c).edit().putBoolean("dock_warn_muted", v).apply()
  }
  /** Show the status & navigation bar. Default OFF. */
  fun showStatusBar(c: Context) = prefs(c).getBoolean(KEY_STATUSBAR, false)
  fun setShowStatusBar(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_STATUSBAR, v).apply()
  /** The desktop wallpaper — default follows the selected desktop style. */
  fun wallpaper(c: Context): String =
    prefs(c).getString(KEY_WALLPAPER, Wallpaper.forStyle(desktopStyle(c))) ?: ""
  fun setWallpaper(c: Context, v: String) = prefs(c).edit().putString(KEY_WALLPAPER, v).apply()
  fun taskbarAlways(c: Context) = prefs(c).getBoolean(KEY_TASKBAR_ALWAYS, false)
  fun setTaskbarAlways(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_TASKBAR_ALWAYS, v).apply()
  fun a11yIntroShown(c: Context) = prefs(c).getBoolean("a11y_intro_shown", false)
  fun setA11yIntroShown(c: Context) { prefs(c).edit().putBoolean("a11y_intro_shown", true).apply() }
  /**
   * Defaults to 48 dp; a stored 120 reads as 96, and 10 reads as 32.
   */
  fun taskbarHeightDp(c: Context) =
    prefs(c).getInt(KEY_TASKBAR_HEIGHT, 48).coerceIn(TASKBAR_MIN_DP, TASKBAR_MAX_DP)
  fun setTaskbarHeightDp(c: Context, v: Int) =
    prefs(c).edit().putInt(KEY_TASKBAR_HEIGHT, v.coerceIn(TASKBAR_MIN_DP, TASKBAR_MAX_DP)).apply()
  /**
   * A percentage that defaults to 100; 10 reads as 30, and 150 reads as 100.
   */
  fun taskbarOpacity(c: Context) =
    prefs(c).getInt(KEY_TASKBAR_OPACITY, 100).coerceIn(TASKBAR_MIN_OPACITY, 100)
  fun setTaskbarOpacity(c: Context, v: Int) =
    prefs(c).edit().putInt(KEY_TASKBAR_OPACITY, v.coerceIn(TASKBAR_MIN_OPACITY, 100)).apply()

  const val KEY_TASKBAR_AUTOHIDE = "taskbar_autohide_v2"
  fun taskbarAutoHide(c: Context) = prefs(c).getBoolean(KEY_TASKBAR_AUTOHIDE, false)

  // One-time defaults for users upgrading from an older version: taskbar
  // always on and the legacy desktop, unless already set. Fresh installs
  // only mark the migration as done.
  private const val KEY_LEGACY_DESKTOP = "desktop_legacy_default"
  private const val KEY_TASKBAR_DEFAULTS_V2 = "taskbar_defaults_v2"
  /**
   * Seeds defaults once per install: for upgraded installs it fills only keys the user has never
   * set, and then records the marker so the work is not repeated.
   */
  fun migrateTaskbarDefaults(c: Context) {
    val preferences = prefs(c)
    // The marker is present, so the migration already ran.
    if (preferences.contains(KEY_TASKBAR_DEFAULTS_V2)) return
    val upgraded = try {
      val pi = c.packageManager.getPackageInfo(c.packageName, 0)
      // Equal install and update times count as a fresh install, and any failure to read the
      // package info is treated the same way.
      pi.firstInstallTime != pi.lastUpdateTime
    } catch (_: Throwable) { false }
    val e = preferences.edit()
    if (upgraded) {
      if (!preferences.contains(KEY_TASKBAR_ALWAYS)) e.putBoolean(KEY_TASKBAR_ALWAYS, true)
      // The legacy desktop flag is set only when no customized desktop app list exists.
      if (!preferences.contains(KEY_DESKTOP_APPS)) e.putBoolean(KEY_LEGACY_DESKTOP, true)
    }
    // The marker is written in the same edit as the defaults, so they are stored together.
    e.putBoolean(KEY_TASKBAR_DEFAULTS_V2, true)
    e.apply()
  }

  fun setTaskbarAutoHide(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_TASKBAR_AUTOHIDE, v).apply()
  fun openMaximized(c: Context) = prefs(c).getBoolean(KEY_OPEN_MAXIMIZED, true)
  fun setOpenMaximized(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_OPEN_MAXIMIZED, v).apply()
  fun freeformWindows(c: Context) = prefs(c).getBoolean(KEY_FREEFORM_WINDOWS, true)
  fun setFreeformWindows(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_FREEFORM_WINDOWS, v).apply()
  fun appBar(c: Context) = prefs(c).getBoolean(KEY_APP_BAR, true)
  fun setAppBar(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_APP_BAR, v).apply()
  fun autoBars(c: Context) = prefs(c).getBoolean(KEY_AUTO_BARS, false)
  fun setAutoBars(c: Context, v: Boolean) = prefs(c).edit().putBoolean(KEY_AUTO_BARS, v).apply()
  // Start button icon: "elvinor" (default) or a custom path.
  fun startIcon(c: Context): String = prefs(c).getString(KEY_START_ICON, "elvinor") ?: "elvinor"
  fun setStartIcon(c: Context, v: String) = prefs(c).edit().putString(KEY_START_ICON, v).apply()
  fun desktopStyle(c: Context): String =
    prefs(c).getString("desktop_style", "windows") ?: "windows"  // windows|mac|ubuntu|communicator
  fun setDesktopStyle(c: Context, v: String) {
    prefs(c).edit().putString("desktop_style", v).apply()
    // Enable the matching Launcher<Style> activity and disable the others.
    val pm = c.packageManager
    // Any unknown value, including "windows", maps to the Windows launcher activity.
    val cls = mapOf("mac" to "Mac", "ubuntu" to "Ubuntu", "communicator" to "Communicator")[v] ?: "Windows"
    // The chosen class comes first, so it is enabled before the others are disabled and the loop
    // never leaves all four disabled. For v = "mac" the order is Mac, Windows, Ubuntu,
    // Communicator.
    for (name in listOf(cls) + (listOf("Windows", "Mac", "Ubuntu", "Communicator") - cls)) {
      val on = if (name == cls) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
               else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      // Each component is switched on its own, so a failure for one does not stop the rest; the
      // stored style is kept even if a switch fails.
      runCatching {
        pm.setComponentEnabledSetting(ComponentName(c, "com.elvinor.braindesktop.Launcher$name"), on, PackageManager.DONT_KILL_APP)
      }
    }
  }
  // How an external display is used; "mirror" by default.
  fun externalDisplay(c: Context): String = prefs(c).getString("external_display", "mirror") ?: "mirror"
  fun setExternalDisplay(c: Context, v: String) = prefs(c).edit().putString("external_display", v).apply()
  // Pictures folder; null = not chosen.
  fun picturesDir(c: Context): String? = prefs(c).getString("pictures_dir", null)
  fun setPicturesDir(c: Context, v: String?) = prefs(c).edit().putString("pictures_dir", v).apply()
  // Apps pinned to the taskbar dock, in dock order.
  fun pinnedApps(c: Context): List<String> =
    prefs(c).getString("pinned_apps", "")!!.split(',').filter { it.isNotEmpty() }
  fun setPinnedApps(c: Context, v: List<String>) =
    prefs(c).edit().putString("pinned_apps", v.joinToString(",")).apply()
  // Apps pinned to the desktop, in display order. null = not customized.
  private const val KEY_DESKTOP_APPS = "desktop_apps"
  /**
   * Null means never customized. setDesktopApps(emptyList()) stores "", which reads back as an
   * empty list rather than null, because split gives [""] and the trailing empty entry is dropped.
   * "a,,b," reads as [a, "", b], keeping the inner gap.
   */
  fun desktopApps(c: Context): List<String>? {
    val str = prefs(c).getString(KEY_DESKTOP_APPS, null) ?: return null
    // Trailing empty entries are dropped; inner empty ones are kept.
    return str.split(',').dropLastWhile { it.isEmpty() }
  }
  fun setDesktopApps(c: Context, v: List<String>) =
    prefs(c).edit().putString(KEY_DESKTOP_APPS, v.joinToString(",")).apply()
  /**
   * Only migrateTaskbarDefaults writes this flag.
   */
  fun legacyDesktop(c: Context) = prefs(c).getBoolean(KEY_LEGACY_DESKTOP, false)
  // Desktop icon size, "medium" by default.
  fun desktopIconSize(c: Context): String = prefs(c).getString("desktop_icon_size", "medium") ?: "medium"
  fun setDesktopIconSize(c: Context, v: String) =
    prefs(c).edit().putString("desktop_icon_size", v).apply()
  // Terminal's command engine: "sh" (the device shell, the default) or another backend.
  fun terminalBackend(c: Context): String = prefs(c).getString("terminal_backend", "sh") ?: "sh"
  fun setTerminalBackend(c: Context, v: String) =
    prefs(c).edit().putString("terminal_backend", v).apply()
  // On-screen keyboard (default on).
  fun onScreenKeyboard(c: Context) = prefs(c).getBoolean("onscreen_keyboard", true)
  fun setOnScreenKeyboard(c: Context, v: Boolean) =
    prefs(c).edit().putBoolean("onscreen_keyboard", v).apply()

}
