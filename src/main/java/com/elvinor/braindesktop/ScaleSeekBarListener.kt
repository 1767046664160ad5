/*
 * Shows a UI scale of 70% plus 5% per step while dragging. The value is saved and the activity
 * recreated only when the drag ends on a new value.
 */
package com.elvinor.braindesktop

import android.widget.SeekBar
import android.widget.TextView

class ScaleSeekBarListener(
    private val scaleValue: TextView,
    private val seek: SeekBar,
    private val activity: SettingsActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { scaleValue.text = "${70 + progress * 5}%" }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Progress 6 gives 70 + 30 = 100%; an unchanged value skips the recreate.
        val newPct = 70 + seek.progress * 5
        if (newPct != Prefs.scale(activity)) {
            Prefs.setScale(activity, newPct)
            activity.recreate()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
}
