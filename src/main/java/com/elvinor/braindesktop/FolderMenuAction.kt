/*
 * Menu action that loads its fixed folder into the activity when invoked.
 */
package com.elvinor.braindesktop

import java.io.File

internal class FolderMenuAction(
    private val activity: FileManagerActivity,
    private val dir: File,
) : () -> Unit {
    override fun invoke() {
        activity.load(dir)
    }
}
