/*
 * State supplier that asks the panel for the current Bluetooth state every time it is invoked.
 */
package com.elvinor.braindesktop

internal class BtOnState(private val panel: QuickPanel) : () -> Boolean {
    override fun invoke(): Boolean = panel.btOn()
}
