/*
 * Second activation step: when the first raise attempt fails, it asks the service to raise the
 * app's window, passing a fallback launch.
 */
package com.elvinor.braindesktop

import android.content.Context

class ActivateRaise(private val svc: TaskbarService, private val app: AppInfo, private val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(raised: Boolean) {
        // A successful first raise ends the chain here.
        if (raised) return
        // If LMO still has the window, just un-hide it;
        // only relaunch if the window is truly gone.
        svc.lmoRaise(app.packageName, ActivateFallbackLaunch(svc, app, ctx))
    }
}
