/*
 * Drops a closed app from the running, openedAt and minimized records, rerenders, posts its
 * caption action, then calls then.
 */
package com.elvinor.braindesktop

class CloseDropAction(private val app: AppInfo, private val then: () -> Unit) : () -> Unit {
    override fun invoke() {
        Taskbar.running.remove(app.packageName); Taskbar.openedAt.remove(app.packageName)
        Taskbar.minimized.remove(app.packageName)
        Taskbar.renderAll(); Taskbar.captionAction(app.packageName, true); then()
    }
}
