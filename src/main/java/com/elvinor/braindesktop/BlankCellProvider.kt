/*
 * Makes a placeholder AppInfo with empty names and a transparent icon to mark a blank desktop
 * cell.
 */
package com.elvinor.braindesktop

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

internal object BlankCellProvider : () -> AppInfo {
    override fun invoke(): AppInfo =
        AppInfo("", "", ColorDrawable(Color.TRANSPARENT))
}
