/*
 * Turns the shared config into text, then parses, saves and previews that text on a background
 * coroutine.
 */
package com.elvinor.braindesktop

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class KeySoundSaveAction(private val config: KeySound.Config, private val activity: SettingsActivity) : () -> Unit {
  override fun invoke() {
    // Formatting before launch makes a snapshot, so later edits to config don't change what this
    // save writes.
    val text = KeySound.format(config)
    activity.lifecycleScope.launch(Dispatchers.IO) {
      KeySound.save(activity, KeySound.parse(text))
      // Runs only after save returns, since both calls are in one coroutine.
      KeySound.preview(activity, "curve", 0)
    }
  }
}
