/*
 * Writes the accelerometer-rotation system setting from a boolean via QuickPanel.directInt.
 * AutoRotateOn reads the same key back and counts only 1 as enabled.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

internal class DirectAutoRotate(
    private val cr: ContentResolver
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, QuickPanel.directInt(on))
    }
}
