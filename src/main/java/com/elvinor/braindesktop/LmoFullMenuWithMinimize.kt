/*
 * Handles a menu pick for one app. items[i] is matched against orient, a set of fixed labels and
 * close, and the match cycles the orientation, opens the app, minimizes it to the desktop,
 * restores it down, starts split screen or closes it.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.cycleOrientation
import com.elvinor.braindesktop.Taskbar.Companion.open
import com.elvinor.braindesktop.Taskbar.Companion.restoreDown
import com.elvinor.braindesktop.Taskbar.Companion.togglePin

private class LmoFullMenuWithMinimize(val items: List<String>, val orient: String, val taskbar: Taskbar, val app: AppInfo, val close: String) : (Int) -> Unit {
    override fun invoke(i: Int) {
                // Order matters: orient is tested first, so it wins over any fixed label it
                // equals. Unmatched labels toggle the pin.
                when (items[i]) {
                    orient -> cycleOrientation(taskbar.ctx, app)
                    "Open" -> open(taskbar.ctx, app)
                    "Minimize" -> MainActivity.showDesktop(taskbar.ctx)
                    "Restore down" -> restoreDown(taskbar.ctx, app)
                    "Split screen" -> taskbar.splitWith(app)
                    // close is compared after every fixed label, so if close equals one of them,
                    // that label's action runs instead of Taskbar.close.
                    close -> Taskbar.close(taskbar.ctx, app)
                    else -> togglePin(taskbar.ctx, app)
                }
            }
}
