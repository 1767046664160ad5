/*
 * Callback that re-runs the panel's refresh once a tile tap completes.
 */
package com.elvinor.braindesktop

internal class RefreshAfterTap(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
