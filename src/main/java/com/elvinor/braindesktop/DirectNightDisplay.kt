/*
 * Writes the secure "night_display_activated" setting from a boolean through QuickPanel.directInt.
 * NightDisplayOn reads the same key back and treats only 1 as on.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

internal class DirectNightDisplay(
    private val cr: ContentResolver
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Settings.Secure.putInt(
            cr,
            "night_display_activated",
            QuickPanel.directInt(on)
        )
    }
}
