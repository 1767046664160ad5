package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.launch
import com.elvinor.braindesktop.Taskbar.Companion.nextCascadeBounds
import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_activate_2(val ctx: Context, val app: AppInfo) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
            // Launches at the bounds nextCascadeBounds computes for this context and app.
            launch(ctx, app, nextCascadeBounds(ctx, app), false)
        }
}
