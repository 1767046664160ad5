package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.raise
import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_activate_6(val ctx: Context, val app: AppInfo) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
            // Passes the whole AppInfo, unlike minimizeApp which takes only the package.
            raise(ctx, app)
        }
}
