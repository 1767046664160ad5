/*
 * Callback that switches the panel to its Bluetooth detail view when invoked.
 */
package com.elvinor.braindesktop

internal class BtDetailAction(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.btDetail()
    }
}
