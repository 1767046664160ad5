/*
 * Predicate treating non-builtin apps as gone when their label matches one in the set, and
 * clearing their minimized and hidden marks.
 */
package com.elvinor.braindesktop

class ClosedByLabelFilter(private val labels: Set<String>) : (AppInfo) -> Boolean {
    override fun invoke(app: AppInfo): Boolean {
        // Matches exactly or as a case-insensitive substring, e.g. label "Files" matches "My
        // files".
        val gone = app.builtin == null && labels.any { it == app.label || it.contains(app.label, ignoreCase = true) }
        if (gone) { Taskbar.minimized.remove(app.packageName); Taskbar.lmoHidden.remove(app.packageName) }
        return gone
    }
}
