/*
 * Writes the release flag into the shared key sound config, then asks the activity to save it.
 */
package com.elvinor.braindesktop

class ReleaseChangeHandler(private val config: KeySound.Config, private val activity: SettingsActivity) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    config.release = value
    activity.saveKeySound(0)
  }
}
