package com.elvinor.braindesktop

class WallpaperPickerLauncher(private val activity: SettingsActivity) : () -> Unit {
  override fun invoke() {
    // Restricts the picker to image MIME types of any subtype.
    activity.pickWallpaper.launch(arrayOf("image/*"))
  }
}
