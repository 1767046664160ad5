/*
 * Maps seek bar progress to a UI scale percentage, showing it live and saving it when the drag
 * ends.
 */
package com.elvinor.braindesktop

import android.widget.SeekBar
import android.widget.TextView

class ScaleSeekListener(private val scaleValue: TextView, private val seek: SeekBar, private val activity: SettingsActivity) : SeekBar.OnSeekBarChangeListener {
  // Each seek step is 5%, starting at 70%
  override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
    // fromUser is ignored, so the label also follows progress that is set in code.
    scaleValue.text = "${progress * 5 + 70}%"
  }

  override fun onStartTrackingTouch(sb: SeekBar?) {}

  override fun onStopTrackingTouch(sb: SeekBar?) {
    // Reads the bar's progress at release, so progress 6 gives 6 * 5 + 70 = 100.
    val newPct = seek.progress * 5 + 70
    // An unchanged value is skipped, since recreate() rebuilds the whole activity to apply the new
    // scale.
    if (newPct != Prefs.scale(activity)) {
      Prefs.setScale(activity, newPct)
      activity.recreate()
    }
  }
}
