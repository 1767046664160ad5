package com.elvinor.braindesktop

import android.content.Context
import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_activate_5(val ctx: Context, val app: AppInfo) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
            // Minimizes by showing the desktop over the app.
            MainActivity.showDesktop(ctx)
        }
}
