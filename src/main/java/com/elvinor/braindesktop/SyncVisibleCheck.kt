/*
 * Returns true when an app should count as closed. Open or visible apps always stay; an app with a
 * builtin activity counts as closed when that activity's name is not among the tasks; any other
 * app is closed only by a flagged caption hint.
 */
package com.elvinor.braindesktop

class SyncVisibleCheck(private val visiblePackages: Set<String>, private val tasks: Lazy<Set<String>>) : (AppInfo) -> Boolean {
    override fun invoke(app: AppInfo): Boolean {
        val pkg = app.packageName
        // Open or visible apps stay and lose any minimized or hidden mark.
        if (pkg in Taskbar.openedAt || pkg in visiblePackages) { Taskbar.minimized.remove(pkg); Taskbar.lmoHidden.remove(pkg); return false }
        val act = Taskbar.builtinActivity(app.builtin)
        if (act != null) {
            // tasks is lazy, so the task names are only computed for apps reaching this check.
            return act.name !in tasks.value
        }
        // A pending caption hint with its flag set marks the app as closed;
        // otherwise keep its icon as minimized.
        val hint = Taskbar.captionHints.remove(pkg)
        if (hint != null && hint.first) {
            Taskbar.minimized.remove(pkg); Taskbar.lmoHidden.remove(pkg); return true
        }
        Taskbar.minimized.add(pkg)
        return false
    }
}
