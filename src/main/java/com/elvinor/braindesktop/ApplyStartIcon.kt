package com.elvinor.braindesktop

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Validates and persists a freshly picked start-button image, then updates the button label.
suspend fun applyStartIcon(activity: SettingsActivity, uri: Uri) {
    val ok = withContext(Dispatchers.IO) { StartIconSaver(activity, uri).save() }
    if (!ok) {
        Toast.makeText(activity, "Can't read that image", Toast.LENGTH_SHORT).show()
        return
    }
    // Saved only after the image reads successfully, so a failed pick leaves the previous start
    // icon setting untouched.
    Prefs.setStartIcon(activity, "custom")
    activity.startIconBtn?.text = activity.startIconLabel("custom") + "  ▾"
    Taskbar.refreshAlignment()
}
