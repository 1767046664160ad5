/*
 * Writes a new volume into the shared key sound config, then asks the activity to save it.
 */
package com.elvinor.braindesktop

class VolumeChangeHandler(private val config: KeySound.Config, private val activity: SettingsActivity) : (Int) -> Unit {
  override fun invoke(value: Int) {
    config.volume = value
    activity.saveKeySound(0)
  }
}
