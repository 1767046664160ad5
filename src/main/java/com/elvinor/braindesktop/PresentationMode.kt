package com.elvinor.braindesktop

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.Condition

/**
 * Presentation / focus mode: limits interruptions to alarms, either automatically
 * while an external display is connected ("presentation_auto") or when turned on
 * manually.
 *
 * On Android 15+ the active state is read from the app's implicit automatic zen
 * rule; below that, from the current interruption filter.
 */
object PresentationMode {
    private const val KEY_ON = "presentation_on"
    private const val KEY_AUTO = "presentation_auto"
    private const val KEY_PREV = "presentation_prev_filter"

    private fun nm(c: Context) =
        c.getSystemService(NotificationManager::class.java)

    /** Can presentation mode impose its interruption policy? (system grant) */
    fun granted(c: Context) = nm(c).isNotificationPolicyAccessGranted

    // ── implicit automatic zen rule (Android 15+) ─────────────────────────

    private val ownMode get() = Build.VERSION.SDK_INT >= 35
    /**
     * Null below Android 15 or when the query throws; isOn then falls back to the interruption
     * filter.
     */
    private fun ownModeActive(c: Context): Boolean? =
        if (!ownMode) null else runCatching {
            nm(c).getAutomaticZenRuleState(
                "implicit_" + c.packageName
            ) == Condition.STATE_TRUE
        }.getOrNull()

    /** Single source of truth: the persisted flag, verified against whichever
     *  surface actually holds the mode (the automatic zen rule on 15+, the
     *  interruption filter below it) so external toggles are noticed. */
    fun isOn(c: Context): Boolean {
        if (!Prefs.prefs(c).getBoolean(KEY_ON, false)) return false
        val held = if (ownMode) {
            // In this fallback, any filter other than ALL counts as held.
            ownModeActive(c) ?: (nm(c).currentInterruptionFilter !=
                NotificationManager.INTERRUPTION_FILTER_ALL)
        } else {
            nm(c).currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS
        }
        if (held) return true
        // The system no longer holds the mode, so both flags are cleared and a later auto-off
        // cannot act on stale state.
        Prefs.prefs(c).edit().putBoolean(KEY_ON, false).putBoolean(KEY_AUTO, false).apply()
        return false
    }

    fun set(c: Context, on: Boolean, auto: Boolean = false): Boolean {
        if (!granted(c)) return false
        val prefs = Prefs.prefs(c)
        // Runs after the grant check; isOn may clear stale flags first, and a request matching the
        // current state succeeds without changes.
        if (on == isOn(c)) return true
        return runCatching {
            if (on) {
                // The prior filter is saved before switching so turning off can restore it.
                prefs.edit().putInt(KEY_PREV, nm(c).currentInterruptionFilter)
                    .putBoolean(KEY_ON, true).putBoolean(KEY_AUTO, auto).apply()
                // Only alarms get through while presenting.
                nm(c).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            } else {
                // On Android 15+ the saved filter is ignored and ALL is restored.
                val prev = if (ownMode) NotificationManager.INTERRUPTION_FILTER_ALL
                    else prefs.getInt(KEY_PREV, NotificationManager.INTERRUPTION_FILTER_ALL)
                prefs.edit().putBoolean(KEY_ON, false).putBoolean(KEY_AUTO, false).apply()
                nm(c).setInterruptionFilter(
                    if (prev == NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                        NotificationManager.INTERRUPTION_FILTER_ALL else prev
                )
            }
        }.isSuccess
    }

    /**
     * Display-set hook: turns presentation mode on automatically when an external
     * display connects, and off again on disconnect if it was turned on automatically.
     */
    fun externalDisplays(c: Context, connected: Boolean) {
        if (!granted(c)) return
        if (connected) {
            // The auto flag is set only here, so a manual start stays on after disconnect.
            if (!isOn(c)) set(c, true, auto = true)
        } else if (isOn(c) && Prefs.prefs(c).getBoolean(KEY_AUTO, false)) {
            set(c, false)
        }
    }
}
