/*
 * Completion for a Bluetooth connect attempt that ignores its success flag, clears the panel's
 * busy flag and redraws the detail view.
 */
package com.elvinor.braindesktop

internal class BtDetailConnectDone(private val panel: QuickPanel) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        panel.busy = false
        // The redraw is posted 1500 ms after the result arrives rather than run at once.
        panel.body.postDelayed(
            { panel.btDetail() },
            1500L
        )
    }
}
