package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Asks the user to exempt the app from battery optimizations. [maybeShow]
 * stays quiet in safe mode, when already exempt, after "Jangan tampilkan
 * lagi", and within a day of the last time it was shown. On Xiaomi/Redmi/POCO
 * devices the message also mentions the OEM battery saver and Autostart.
 */
object BatteryAlert {
    private const val KEY_NEVER = "battery_alert_never"
    private const val KEY_LAST = "battery_alert_last"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    /**
     * When the service is missing or the call throws, this reports exempt, so maybeShow stays
     * quiet rather than prompting.
     */
    fun exempt(c: Context): Boolean = runCatching {
        c.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(c.packageName) ?: true
    }.getOrDefault(true)

    // Detected by manufacturer/brand name.
    private val xiaomi: Boolean
        get() = Build.MANUFACTURER.equals("Xiaomi", true) ||
            Build.BRAND.equals("Redmi", true) || Build.BRAND.equals("POCO", true)

    fun maybeShow(a: Activity) {
        val prefs: SharedPreferences = Prefs.prefs(a)
        val now = System.currentTimeMillis()
        if (CrashReporter.safeMode || exempt(a) || prefs.getBoolean(KEY_NEVER, false)) return
        // Quiet only while 0 ≤ elapsed < DAY. On first run the stored 0 makes elapsed huge, and a
        // clock set backwards gives a negative value, so both show the dialog.
        if (now - prefs.getLong(KEY_LAST, 0L) in 0 until DAY) return
        // Stored before the dialog appears, so any outcome, including "Nanti" or dismissing it,
        // starts a new one-day wait.
        prefs.edit().putLong(KEY_LAST, now).apply()
        val body = "Supaya taskbar, suara keyboard, dan pembaruan tidak " +
            "dimatikan sistem saat di latar belakang, kecualikan Brain " +
            "Desktop dari pembatasan baterai." +
            (if (xiaomi) "\n\nDi Xiaomi/Redmi/POCO: atur juga Penghemat " +
                "baterai: Tanpa batasan, dan nyalakan Autostart." else "")
        AlertDialog.Builder(a)
            .setTitle("Nonaktifkan pembatasan baterai")
            .setMessage(body)
            .setPositiveButton("Atur sekarang") { _, _ -> open(a) }
            .setNeutralButton("Jangan tampilkan lagi") { _, _ ->
                prefs.edit().putBoolean(KEY_NEVER, true).apply()
            }
            .setNegativeButton("Nanti", null)
            .show()
    }

    /**
     * Tries the direct REQUEST_IGNORE_BATTERY_OPTIMIZATIONS prompt first, then
     * the general battery-optimization list, then the app's details page.
     */
    fun open(c: Context) {
        val pkg = Uri.parse("package:${c.packageName}")
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
        // Stops at the first intent that go reports as started. Later ones are only tried if
        // earlier ones fail.
        if (PermissionPrompt.go(c, direct)) return
        if (PermissionPrompt.go(c, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return
        PermissionPrompt.go(c, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg))
    }
}
