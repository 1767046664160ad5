/*
 * Like AppMenuOpener, this passes the app and its anchor view to showAppMenu.
 */
package com.elvinor.braindesktop

import android.view.View

internal class StartAppMenuOpener(private val activity: MainActivity) : (AppInfo, View) -> Unit {
    override fun invoke(app: AppInfo, anchor: View) = activity.showAppMenu(app, anchor)
}
