/*
 * Makes sure the desktop folder exists, then pastes into it and returns pasteInto's result.
 */
package com.elvinor.braindesktop

internal fun pasteDesktopFiles(activity: MainActivity): Int {
    activity.desktopDir.mkdirs(); return FileManagerActivity.pasteInto(activity.desktopDir)
}
