/*
 * State supplier that asks the panel for the current Bluetooth state every time it is invoked.
 */
package com.elvinor.braindesktop

// BtOnState: pill tracks real Bluetooth state.
internal class BtOnState(private val panel: QuickPanel) : () -> Boolean {
    override fun invoke(): Boolean = panel.btOn()
}
