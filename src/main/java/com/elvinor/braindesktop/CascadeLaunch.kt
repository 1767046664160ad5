/*
 * Deferred action that launches the stored app at the bounds nextCascadeBounds returns for it,
 * with launch's last flag false; the bounds are computed when the action runs, not when it is
 * built.
 */
package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.launch
import com.elvinor.braindesktop.Taskbar.Companion.nextCascadeBounds

private class CascadeLaunch(val ctx: Context, val app: AppInfo) : () -> Unit {
    override fun invoke() {
            launch(ctx, app, nextCascadeBounds(ctx, app), false)
        }
}
