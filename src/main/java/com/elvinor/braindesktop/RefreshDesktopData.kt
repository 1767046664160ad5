/*
 * Loads start-menu apps and desktop apps, returned as a pair in that order.
 */
package com.elvinor.braindesktop

suspend fun refreshDesktopData(activity: MainActivity): Pair<List<AppInfo>, List<AppInfo>> {
    return StartMenu.apps(activity) to activity.desktopApps()
}
