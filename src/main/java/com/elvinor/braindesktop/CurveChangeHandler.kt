/*
 * Writes a new value into one curve slot, picked by the fixed index, then asks the activity to
 * save; each curve control needs its own handler.
 */
package com.elvinor.braindesktop

class CurveChangeHandler(private val config: KeySound.Config, private val index: Int, private val activity: SettingsActivity) : (Int) -> Unit {
  override fun invoke(value: Int) {
    config.curve[index] = value
    activity.saveKeySound()
  }
}
