/*
 * Unchecks the activity's always switch, and does nothing while that switch is null.
 */
package com.elvinor.braindesktop

class ResetAlwaysSwitch(private val activity: SettingsActivity) : () -> Unit {
  override fun invoke() {
    activity.alwaysSw?.isChecked = false
  }
}
