/*
 * Sets the secure location mode from a boolean. True selects high accuracy and false turns
 * location off, so no other mode is ever written.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

@Suppress("DEPRECATION")
internal class DirectLocationMode(
    private val cr: ContentResolver
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Both LOCATION_MODE constants are deprecated, which is why DEPRECATION is suppressed on
        // the class.
        Settings.Secure.putInt(
            cr,
            Settings.Secure.LOCATION_MODE,
            if (on) Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
            else Settings.Secure.LOCATION_MODE_OFF
        )
    }
}
