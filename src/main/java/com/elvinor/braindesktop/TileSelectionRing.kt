/*
 * Called with true, it sets the frame background to a ring built for the tile's corner radius and
 * shows the check mark. Called with false, it clears the background and hides the mark with GONE,
 * so the mark takes no space.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** Draws (and clears) the selection ring around a wallpaper-picker tile. */
class TileSelectionRing(
    private val frame: FrameLayout,
    private val check: TextView,
    private val radius: Float,
    private val activity: SettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) { frame.background = if (selected) SettingsActivity.buildWallpaperPickerRing(radius, activity) else null; check.visibility = if (selected) View.VISIBLE else View.GONE }
}
