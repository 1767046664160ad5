/*
 * Writes the global "low_power" setting from a boolean, with QuickPanel.directInt turning the flag
 * into the stored integer.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

// Writer for the battery-saver setting.
internal class DirectLowPower(
    private val cr: ContentResolver
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Settings.Global.putInt(cr, "low_power", QuickPanel.directInt(on))
    }
}
