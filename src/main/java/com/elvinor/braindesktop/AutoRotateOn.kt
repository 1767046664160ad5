/*
 * Reads the accelerometer-rotation system setting on each call. Only the value 1 counts as on, and
 * a missing value defaults to off.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

internal class AutoRotateOn(private val cr: ContentResolver) : () -> Boolean {
    override fun invoke(): Boolean = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
}
