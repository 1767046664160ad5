/*
 * Callback object that re-renders the panel's Bluetooth detail view each time it is invoked.
 */
package com.elvinor.braindesktop

// Re-opens the BT detail once the tile click has been handled.
internal class BtDetailReopen(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.btDetail()
    }
}
