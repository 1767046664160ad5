package com.elvinor.braindesktop

import android.widget.LinearLayout
import android.widget.TextView

private class WallpaperTileHighlight(
    private val layout: LinearLayout,
    private val activity: SettingsActivity,
    private val label: TextView
) : Function1<Boolean, Unit> {
    override fun invoke(selected: Boolean) {
        // 0 is fully transparent, which clears the highlight when deselected.
        layout.setBackgroundColor(if (selected) activity.accent else 0)
        // Selected tiles get opaque white text on the accent color.
        label.setTextColor(if (selected) 0xFFFFFFFF.toInt() else activity.ink)
    }
}
