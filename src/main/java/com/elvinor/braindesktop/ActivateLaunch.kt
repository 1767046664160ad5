/*
 * Callback that launches the app at the next cascade bounds, with no raise attempt first.
 */
package com.elvinor.braindesktop

import android.content.Context

class ActivateLaunch(private val ctx: Context, private val app: AppInfo) : () -> Unit {
    override fun invoke() {
        Taskbar.launch(ctx, app, Taskbar.nextCascadeBounds(ctx, app), false)
    }
}
