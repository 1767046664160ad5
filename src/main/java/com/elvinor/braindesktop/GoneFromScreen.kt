package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.builtinActivity
import com.elvinor.braindesktop.Taskbar.Companion.captionHints
import com.elvinor.braindesktop.Taskbar.Companion.lmoHidden
import com.elvinor.braindesktop.Taskbar.Companion.minimized
import com.elvinor.braindesktop.Taskbar.Companion.openedAt

private class GoneFromScreen(val visiblePackages: Set<String>, val tasks: Lazy<Set<String>>) : (AppInfo) -> Boolean {
    override fun invoke(app: AppInfo): Boolean {
            val pkg = app.packageName
            // Recently opened by us or currently visible: not minimized.
            if (openedAt.containsKey(pkg) || pkg in visiblePackages) {
                minimized.remove(pkg); lmoHidden.remove(pkg); return false
            }
            // Checked before caption hints; tasks is lazy, so ownTasks is only queried for builtin
            // apps reaching here.
            builtinActivity(app.builtin)?.let { activity ->
                // Built-in pinned tiles: visibility is read from our own task stack.
                return activity.name !in tasks.value
            }
            // remove() consumes the hint, so each hint is used once; a minimize hint falls
            // through.
            captionHints.remove(pkg)?.let { (closed, _) ->
                if (closed) {
                    minimized.remove(pkg); lmoHidden.remove(pkg)
                    return true
                }
            }
            // No sign of visibility: recorded as minimized.
            minimized.add(pkg); return false
        }
}
