/*
 * Writes a new offset into the shared key sound config, then asks the activity to save it.
 */
package com.elvinor.braindesktop

class OffsetChangeHandler(private val config: KeySound.Config, private val activity: SettingsActivity) : (Int) -> Unit {
  override fun invoke(value: Int) {
    config.offset = value
    activity.saveKeySound(0)
  }
}
