/*
 * Callback that switches the panel to its Wi-Fi detail view when invoked.
 */
package com.elvinor.braindesktop

internal class WifiDetailAction(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.wifiDetail()
    }
}
