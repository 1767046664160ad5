/*
 * Handles a pick from a menu by matching the picked item's text against fixed labels and the
 * caller's orientation and close labels, then doing the matching action on the app.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.cycleOrientation
import com.elvinor.braindesktop.Taskbar.Companion.launch
import com.elvinor.braindesktop.Taskbar.Companion.nextCascadeBounds
import com.elvinor.braindesktop.Taskbar.Companion.open
import com.elvinor.braindesktop.Taskbar.Companion.togglePin

private class FullscreenMenuWithMinimize(val items: List<String>, val taskbar: Taskbar, val app: AppInfo, val orient: String, val running: Boolean, val close: String) : (Int) -> Unit {
    override fun invoke(i: Int) {
                // i must be a valid index into items, or this throws.
                val item = items[i]
                // Branches are tried in order, so if orient or close equals an earlier label the
                // earlier branch wins; any text that matches nothing toggles the pin.
                when {
                    item == "Minimize" -> MainActivity.showDesktop(taskbar.ctx)
                    item == orient -> cycleOrientation(taskbar.ctx, app)
                    // A running app gets a new window at the next cascade bounds; otherwise open
                    // handles it.
                    item == "Open" -> if (running) launch(taskbar.ctx, app, nextCascadeBounds(taskbar.ctx, app), false)
                                      else open(taskbar.ctx, app)
                    item == "Split screen" -> taskbar.splitWith(app)
                    item == close -> Taskbar.close(taskbar.ctx, app)
                    else -> togglePin(taskbar.ctx, app)
                }
            }
}
