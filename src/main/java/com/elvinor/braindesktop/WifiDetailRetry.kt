/*
 * Completion that WifiToggleAction passes to toggleWifi, so the Wi-Fi detail view is redrawn after
 * the toggle.
 */
package com.elvinor.braindesktop

// WifiDetailRetry: re-render the Wi-Fi detail once the toggle has been handled.
internal class WifiDetailRetry(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.wifiDetail()
    }
}
