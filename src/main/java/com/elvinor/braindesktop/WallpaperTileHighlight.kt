/*
 * Paints a wallpaper tile's selection state. When selected, the layout takes the accent background
 * and the label turns white; otherwise the label returns to the ink color.
 */
package com.elvinor.braindesktop

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

private class WallpaperTileHighlight(
    private val layout: LinearLayout,
    private val activity: SettingsActivity,
    private val label: TextView
) : Function1<Boolean, Unit> {
    override fun invoke(selected: Boolean) {
        // Transparent clears the highlight when deselected.
        layout.setBackgroundColor(if (selected) activity.accent else Color.TRANSPARENT)
        label.setTextColor(if (selected) Color.WHITE else activity.ink)
    }
}
