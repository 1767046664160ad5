/*
 * Runs the picked menu entry, sending maximize and minimize to the service by package and label,
 * and other entries to Taskbar; the first match wins, unmatched entries toggle the pin.
 */
package com.elvinor.braindesktop

class LmoMenuAction(private val items: List<String>, private val svc: TaskbarService, private val app: AppInfo, private val orient: String, private val taskbar: Taskbar, private val close: String) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val it = items[i]
        when {
            // One entry covers both states; the service call receives only package and label.
            it == "Maximize / Restore" -> svc.lmoMaximize(app.packageName, app.label)
            // Minimize goes through lmoButton with false as its last argument.
            it == "Minimize" -> svc.lmoButton(app.packageName, app.label, false)
            it == orient -> Taskbar.cycleOrientation(taskbar.ctx, app)
            it == "Split screen" -> taskbar.splitWith(app)
            it == close -> Taskbar.close(taskbar.ctx, app)
            else -> Taskbar.togglePin(taskbar.ctx, app)
        }
    }
}
