/*
 * Callback run after a Bluetooth tile tap that simply asks the panel to refresh.
 */
package com.elvinor.braindesktop

internal class RefreshAfterBt(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
