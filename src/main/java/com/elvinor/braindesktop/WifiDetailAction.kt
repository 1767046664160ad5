/*
 * Callback that switches the panel to its Wi-Fi detail view when invoked.
 */
package com.elvinor.braindesktop

// WifiDetailAction: opens the Wi-Fi detail view.
internal class WifiDetailAction(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.wifiDetail()
    }
}
