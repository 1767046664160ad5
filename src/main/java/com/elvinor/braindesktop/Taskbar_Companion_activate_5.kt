package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.minimizeApp
import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_activate_5(val ctx: Context, val app: AppInfo) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
            // Minimizes by package name only; other AppInfo fields are not passed.
            minimizeApp(ctx, app.packageName)
        }
}
