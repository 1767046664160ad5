/*
 * Runs the picked menu entry by comparing its text to the orientation label, fixed labels
 * including "Restore down", and the close label; the first match wins, and unmatched entries
 * toggle the pin.
 */
package com.elvinor.braindesktop

class LmoFullMenuAction(private val items: List<String>, private val orient: String, private val taskbar: Taskbar, private val app: AppInfo, private val close: String) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // i must be a valid index into items.
        val it = items[i]
        when {
            it == orient -> Taskbar.cycleOrientation(taskbar.ctx, app)
            it == "Open" -> Taskbar.open(taskbar.ctx, app)
            it == "Restore down" -> Taskbar.restoreDown(taskbar.ctx, app)
            it == "Split screen" -> taskbar.splitWith(app)
            it == close -> Taskbar.close(taskbar.ctx, app)
            else -> Taskbar.togglePin(taskbar.ctx, app)
        }
    }
}
