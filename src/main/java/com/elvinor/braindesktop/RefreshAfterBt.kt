/*
 * Callback run after a Bluetooth tile tap that simply asks the panel to refresh.
 */
package com.elvinor.braindesktop

// RefreshAfterBt: refresh the panel after a Bluetooth tile tap.
internal class RefreshAfterBt(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
