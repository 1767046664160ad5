/*
 * Callback that asks Taskbar to raise the given app's window.
 */
package com.elvinor.braindesktop

import android.content.Context

class RaiseApp(private val ctx: Context, private val app: AppInfo) : () -> Unit {
    override fun invoke() {
        Taskbar.raise(ctx, app)
    }
}
