/*
 * Predicate treating every non-builtin app as gone, and clearing it from the minimized and hidden
 * sets.
 */
package com.elvinor.braindesktop

object ClearedRecentsFilter : (AppInfo) -> Boolean {
    override fun invoke(app: AppInfo): Boolean {
        val gone = app.builtin == null
        if (gone) { Taskbar.minimized.remove(app.packageName); Taskbar.lmoHidden.remove(app.packageName) }
        return gone
    }
}
