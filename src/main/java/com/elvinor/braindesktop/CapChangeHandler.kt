/*
 * Writes a new cap into the shared key sound config, then asks the activity to save it.
 */
package com.elvinor.braindesktop

class CapChangeHandler(private val config: KeySound.Config, private val activity: SettingsActivity) : (Int) -> Unit {
  override fun invoke(value: Int) {
    config.cap = value
    activity.saveKeySound(0)
  }
}
