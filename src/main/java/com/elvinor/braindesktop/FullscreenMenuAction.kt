/*
 * Runs the picked menu entry by comparing its text to the orientation label, fixed labels and the
 * close label; the first match wins, and anything else toggles the pin.
 */
package com.elvinor.braindesktop

class FullscreenMenuAction(private val items: List<String>, private val orient: String, private val taskbar: Taskbar, private val app: AppInfo, private val running: Boolean, private val close: String) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // i must be a valid index into items.
        val it = items[i]
        when {
            it == orient -> Taskbar.cycleOrientation(taskbar.ctx, app)
            // A running app gets a new window at the next cascade bounds; otherwise Taskbar.open
            // handles it.
            it == "Open" -> if (running) Taskbar.launch(taskbar.ctx, app, Taskbar.nextCascadeBounds(taskbar.ctx, app), false) else Taskbar.open(taskbar.ctx, app)
            it == "Split screen" -> taskbar.splitWith(app)
            it == close -> Taskbar.close(taskbar.ctx, app)
            else -> Taskbar.togglePin(taskbar.ctx, app)
        }
    }
}
