/*
 * Completion that WifiToggleAction passes to toggleWifi, so the Wi-Fi detail view is redrawn after
 * the toggle.
 */
package com.elvinor.braindesktop

internal class WifiDetailRetry(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.wifiDetail()
    }
}
