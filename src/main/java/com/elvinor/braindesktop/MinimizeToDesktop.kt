package com.elvinor.braindesktop

import android.content.Context

private class MinimizeToDesktop(val ctx: Context, val app: AppInfo) : () -> Unit {
    override fun invoke() {
            // Minimizes by showing the desktop over the app.
            MainActivity.showDesktop(ctx)
        }
}
