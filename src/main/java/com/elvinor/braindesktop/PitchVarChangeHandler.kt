/*
 * Writes a new pitch variation into the shared key sound config, then asks the activity to save
 * it.
 */
package com.elvinor.braindesktop

class PitchVarChangeHandler(private val config: KeySound.Config, private val activity: SettingsActivity) : (Int) -> Unit {
  override fun invoke(value: Int) {
    config.pitchVar = value
    activity.saveKeySound(0)
  }
}
