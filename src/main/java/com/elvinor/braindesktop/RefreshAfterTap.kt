/*
 * Callback that re-runs the panel's refresh once a tile tap completes.
 */
package com.elvinor.braindesktop

// RefreshAfterTap: refresh the panel after a tile tap.
internal class RefreshAfterTap(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
