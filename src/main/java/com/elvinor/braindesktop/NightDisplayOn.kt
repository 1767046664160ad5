/*
 * Reports night display as on only when the secure setting equals 1. A missing setting defaults to
 * 0, which reads as off.
 */
package com.elvinor.braindesktop

import android.content.ContentResolver
import android.provider.Settings

internal class NightDisplayOn(
    private val cr: ContentResolver
) : () -> Boolean {
    override fun invoke(): Boolean =
        Settings.Secure.getInt(cr, "night_display_activated", 0) == 1
}
