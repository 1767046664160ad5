/*
 * Tap handler that asks the panel to toggle Wi-Fi and gives it a WifiDetailRetry as the completion
 * that redraws the detail.
 */
package com.elvinor.braindesktop

internal class WifiToggleAction(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.toggleWifi(WifiDetailRetry(panel))
    }
}
