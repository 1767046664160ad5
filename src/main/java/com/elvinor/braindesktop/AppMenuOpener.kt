/*
 * Forwards an app and its anchor view to the activity's showAppMenu.
 */
package com.elvinor.braindesktop

import android.view.View

internal class AppMenuOpener(private val activity: MainActivity) : (AppInfo, View) -> Unit {
    override fun invoke(app: AppInfo, anchor: View) = activity.showAppMenu(app, anchor)
}
