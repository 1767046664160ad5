/*
 * Reads the global airplane-mode setting on each call. Only the value 1 counts as on, and a
 * missing value defaults to off.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

internal class AirplaneOn(private val cr: ContentResolver) : () -> Boolean {
    override fun invoke(): Boolean = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
}
