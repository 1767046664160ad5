/*
 * Last activation step: launches the app at the next cascade bounds only if the raise failed and
 * the service reports no live window.
 */
package com.elvinor.braindesktop

import android.content.Context

class ActivateFallbackLaunch(private val svc: TaskbarService, private val app: AppInfo, private val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(raised: Boolean) {
        if (!raised && !svc.lmoWindowAlive(app.packageName)) Taskbar.launch(ctx, app, Taskbar.nextCascadeBounds(ctx, app), false)
    }
}
