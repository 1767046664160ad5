package com.elvinor.braindesktop

class StartIconPickerLauncher(private val activity: SettingsActivity) : () -> Unit {
  override fun invoke() {
    // Restricts the picker to image MIME types of any subtype.
    activity.pickStartIcon.launch(arrayOf("image/*"))
  }
}
