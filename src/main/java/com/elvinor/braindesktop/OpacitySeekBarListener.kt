/*
 * Maps seek bar progress to a taskbar opacity percentage. The label always updates, but the value
 * is saved and applied only on user drags.
 */
package com.elvinor.braindesktop

import android.widget.SeekBar
import android.widget.TextView

class OpacitySeekBarListener(
    private val opacityValue: TextView,
    private val activity: SettingsActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // For example, progress 45 shows and stores 75%.
        val pct = progress + 30 // progress 0 means 30 %
        opacityValue.text = "$pct%"
        // Programmatic progress changes only refresh the text and never write Prefs or refresh the
        // taskbar.
        if (fromUser) {
            Prefs.setTaskbarOpacity(activity, pct)
            Taskbar.refreshOpacity()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
