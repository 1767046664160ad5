/*
 * Marks a wallpaper tile as selected by giving its frame a ring background built for the given
 * radius and showing the check. Deselecting removes both.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

private class WallpaperTileSelection(
    private val frame: FrameLayout,
    private val check: TextView,
    private val radius: Float,
    private val activity: SettingsActivity
) : Function1<Boolean, Unit> {
    override fun invoke(selected: Boolean) {
        frame.background = if (selected) SettingsActivity.buildWallpaperPickerRing(radius, activity) else null
        check.visibility = if (selected) View.VISIBLE else View.GONE
    }
}
