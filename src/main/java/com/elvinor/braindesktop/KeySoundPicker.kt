/*
 * Imports a chosen sound file into one key-sound slot off the main thread. On success it marks the
 * slot as "file", refreshes the slot's button and saves the setting. On error it shows the message
 * and restores the label.
 */
package com.elvinor.braindesktop

import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KeySoundPicker(
    private val activity: SettingsActivity,
    private val slot: Int,
    private val uri: Uri
) {
    suspend fun pick() {
        // A non-null result is an error message, and the import runs on the IO dispatcher.
        val err = withContext(Dispatchers.IO) { KeySound.importCustom(activity, uri, slot) }
        if (err != null) {
            Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
            activity.keySlotBtns[slot]?.text = activity.keySlotLabel(slot)
            return
        }
        activity.keyCfg.slots[slot] = "file"
        activity.keySlotBtns[slot]?.text = activity.keySlotLabel(slot)
        activity.saveKeySound(slot)
        if (!activity.winKeyOn())
            PermissionPrompt.askAccessibility(activity,
                "Keyboard sound in other apps needs this service.", d = PermissionPrompt.WINKEY)
    }
}
