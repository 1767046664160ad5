/*
 * Maps the notification manager's current interruption filter to a boolean on each call. PRIORITY,
 * NONE and ALARMS all count as on.
 */
package com.elvinor.braindesktop

import android.app.NotificationManager

internal class DndActive(private val nm: NotificationManager) : () -> Boolean {
    override fun invoke(): Boolean {
        val f = nm.currentInterruptionFilter
        return f != NotificationManager.INTERRUPTION_FILTER_ALL &&
            f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }
}
