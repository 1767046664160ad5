/*
 * Callback that refreshes the whole panel once a tile's toggle (direct or through the system tile)
 * has been handled.
 */
package com.elvinor.braindesktop

// SystemToggleRefresh: refresh the panel after a tile tap or a system toggle.
internal class SystemToggleRefresh(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
