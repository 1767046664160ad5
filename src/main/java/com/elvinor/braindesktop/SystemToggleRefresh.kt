/*
 * Callback that refreshes the whole panel once a system toggle has been handled.
 */
package com.elvinor.braindesktop

internal class SystemToggleRefresh(private val panel: QuickPanel) : () -> Unit {
    override fun invoke() {
        panel.refresh()
    }
}
