/*
 * Marks a tile as selected by filling it with the activity's accent colour and turning its label
 * white. Deselecting restores a transparent background and the ink text colour.
 */
package com.elvinor.braindesktop

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

class TileSelectionTint(
    private val layout: LinearLayout,
    private val activity: SettingsActivity,
    private val label: TextView
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) { layout.setBackgroundColor(if (selected) activity.accent else Color.TRANSPARENT); label.setTextColor(if (selected) Color.WHITE else activity.ink) }
}
