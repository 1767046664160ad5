/*
 * Forgets a closed app: removes its package from running, openedAt and minimized, redraws, reports
 * the close through captionAction, then runs the follow-up.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.captionAction
import com.elvinor.braindesktop.Taskbar.Companion.minimized
import com.elvinor.braindesktop.Taskbar.Companion.openedAt
import com.elvinor.braindesktop.Taskbar.Companion.renderAll
import com.elvinor.braindesktop.Taskbar.Companion.running

private class DropClosedTile(val app: AppInfo, val then: () -> Unit) : () -> Unit {
    override fun invoke() {
            running.remove(app.packageName)
            openedAt.remove(app.packageName)
            minimized.remove(app.packageName)
            // Runs after all three removals so the redraw no longer shows the app's tile.
            renderAll()
            captionAction(app.packageName, true)
            // The follow-up runs last, once state and caption reporting are done.
            then()
        }
}
