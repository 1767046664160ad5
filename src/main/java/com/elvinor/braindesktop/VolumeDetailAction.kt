/*
 * Callback that switches the panel to its volume detail view when invoked.
 */
package com.elvinor.braindesktop

internal class VolumeDetailAction(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.volumeDetail()
    }
}
