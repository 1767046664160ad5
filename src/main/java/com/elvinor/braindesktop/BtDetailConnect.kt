/*
 * Tap handler for a paired-device row that has two paths. With a TaskbarService on API 34+, it
 * connects inside the panel; otherwise it opens the system Bluetooth settings screen. The in-panel
 * path shares the panel's busy flag with BtDetailConnectDone.
 */
package com.elvinor.braindesktop

import android.content.Intent
import android.os.Build
import android.provider.Settings

internal class BtDetailConnect(
    private val service: TaskbarService?,
    private val panel: QuickPanel,
    private val key: String,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        // A null service or an API level below 34 always takes the settings fallback, whatever the
        // busy state.
        if (service == null || Build.VERSION.SDK_INT < 34) {
            panel.open(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            return
        }
        // Ignore taps while a connect attempt is still running.
        if (panel.busy) return
        // Set before calling the service so a second tap is dropped; BtDetailConnectDone clears it
        // when the service reports back.
        panel.busy = true
        service.connectBt(key, name, BtDetailConnectDone(panel))
    }
}
