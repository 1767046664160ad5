/*
 * Tile action for Do Not Disturb that picks one of three paths, checked in order, from policy
 * access and platform level.
 */
package com.elvinor.braindesktop

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings

// Toggles Do Not Disturb. With notification-policy access the filter is
// written directly; otherwise the system toggle is used where available, and the
// user is asked for access as a last resort.
internal class DndTileAction(
    private val nm: NotificationManager,
    private val on: () -> Boolean,
    private val panel: QuickPanel,
    private val key: String
) : (QuickPanel.Tile) -> Unit {
    override fun invoke(t: QuickPanel.Tile) {
        // With policy access, the current state picks the new filter: if DND is on, ALL is written
        // to turn it off; if it is off, PRIORITY is written.
        if (nm.isNotificationPolicyAccessGranted) {
            nm.setInterruptionFilter(
                if (on()) NotificationManager.INTERRUPTION_FILTER_ALL
                else NotificationManager.INTERRUPTION_FILTER_PRIORITY
            )
            // The refresh is posted 300 ms later rather than run at once, so the pill re-reads
            // state after the write.
            panel.body.postDelayed({ panel.refresh() }, 300L)
        } else if (Build.VERSION.SDK_INT < 35 && TaskbarService.instance != null) {
            // Below API 35, and only while a TaskbarService instance exists, the panel's
            // system-toggle action for this key handles the tile.
            panel.systemToggle(key).invoke(t)
        } else {
            // In every other case the user goes to the notification-policy access settings through
            // the DND permission prompt.
            panel.ask(PermissionPrompt.DND, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }
    }
}
