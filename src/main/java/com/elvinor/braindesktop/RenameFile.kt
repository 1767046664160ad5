/*
 * Renames a file within its own folder, shows a toast if the name is taken or the rename fails,
 * then reloads the activity's current folder.
 */
package com.elvinor.braindesktop

import android.widget.Toast
import java.io.File

internal class RenameFile(
    private val f: File,
    private val activity: FileManagerActivity,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // An unchanged name returns early, so nothing is shown or reloaded.
        if (name == f.name) return
        val target = File(f.parentFile, name)
        val error = when {
            target.exists() -> "\"$name\" already exists"
            // renameTo runs only when the target is free, because the when branches are checked in
            // order.
            !f.renameTo(target) -> "Can't rename"
            else -> null
        }
        if (error != null) Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
        // Reloads even after an error, and is skipped when current is null.
        activity.current?.let { activity.load(it) }
    }
}
