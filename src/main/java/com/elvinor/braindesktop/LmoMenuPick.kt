/*
 * Handles a menu pick for one app, partly through the service. items[i] selects maximize/restore
 * through svc.lmoMaximize, minimize through svc.lmoButton with false, orientation cycling, split
 * screen, closing or pin toggling.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.cycleOrientation
import com.elvinor.braindesktop.Taskbar.Companion.togglePin

private class LmoMenuPick(val items: List<String>, val svc: TaskbarService, val app: AppInfo, val orient: String, val taskbar: Taskbar, val close: String) : (Int) -> Unit {
    /**
     * An index i outside the range of items throws before any action runs.
     */
    override fun invoke(i: Int) {
            // Fixed labels are tested before orient and close; any unmatched label, including
            // unknown ones, falls to togglePin.
            when (items[i]) {
                "Maximize / Restore" -> svc.lmoMaximize(app.packageName, app.label)
                "Minimize" -> svc.lmoButton(app.packageName, app.label, false)
                orient -> cycleOrientation(taskbar.ctx, app)
                "Split screen" -> taskbar.splitWith(app)
                close -> Taskbar.close(taskbar.ctx, app)
                else -> togglePin(taskbar.ctx, app)
            }
        }
}
