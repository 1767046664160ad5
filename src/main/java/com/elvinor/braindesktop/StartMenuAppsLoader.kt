/*
 * Returns the start menu's app list from StartMenu for the given activity.
 */
package com.elvinor.braindesktop

internal fun loadStartMenuApps(activity: MainActivity): List<AppInfo> = StartMenu.apps(activity)
