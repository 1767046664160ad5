/*
 * Describes one desktop entry: a label and icon plus either a package name to launch or, for
 * built-in items, one of the BUILTIN keys below.
 */
package com.elvinor.braindesktop

import android.graphics.drawable.Drawable

data class AppInfo(
    val label: String,
    val packageName: String,
    val icon: Drawable,
    /** Non-null for built-in (non-package) desktop items, e.g. Trash. */
    val builtin: String? = null
) {
    companion object {
        const val BUILTIN_TRASH = "trash"
        const val BUILTIN_SETTINGS = "settings"
        const val BUILTIN_TERMINAL = "terminal"
        const val BUILTIN_FILES = "files"
        const val BUILTIN_FILE = "file"
        const val BUILTIN_NOTEPAD = "notepad"
        const val BUILTIN_CALCULATOR = "calculator"
    }
}
