package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.launch
import com.elvinor.braindesktop.Taskbar.Companion.nextCascadeBounds

/**
 * Runs after a raise attempt: a live window needs no relaunch, and only a failed raise plus a dead
 * window reaches launch.
 */
private class RelaunchIfWindowGone(val svc: TaskbarService, val app: AppInfo, val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(alive: Boolean) {
            // Both checks must report the window gone before relaunching, so an existing window is
            // never duplicated.
            if (alive || svc.lmoWindowAlive(app.packageName)) return
            // It really is gone (closed or stuck hidden): bring it back as a
            // fresh window so "open" always opens something.
            launch(ctx, app, nextCascadeBounds(ctx, app), false)
        }
}
