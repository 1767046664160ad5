package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.launch
import com.elvinor.braindesktop.Taskbar.Companion.nextCascadeBounds

private class RaiseIfToggleFailed(val svc: TaskbarService, val app: AppInfo, val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // A true result means the first attempt worked, so no raise or relaunch follows.
        if (ok) return
        // Second attempt: try raising the existing window before falling back to a fresh launch.
        svc.lmoRaise(app.packageName) { alive ->
            if (alive || svc.lmoWindowAlive(app.packageName)) return@lmoRaise
            // It really is gone (closed or stuck hidden): bring it back as a
            // fresh window so "open" always opens something.
            launch(ctx, app, nextCascadeBounds(ctx, app), false)
        }
    }
}
