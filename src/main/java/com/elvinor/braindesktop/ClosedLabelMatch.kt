/*
 * Predicate over apps that flags a non-built-in app as gone when any label in the set matches it,
 * and clears a gone app from minimized and lmoHidden as a side effect.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.lmoHidden
import com.elvinor.braindesktop.Taskbar.Companion.minimized

private class ClosedLabelMatch(val labels: Set<String>) : (AppInfo) -> Boolean {
    override fun invoke(it: AppInfo): Boolean {
            // Matching is exact or a case-insensitive substring, so a set entry "Files -
            // Downloads" matches an app labelled "files".
            val gone = it.builtin == null && labels.any { l -> l == it.label || l.contains(it.label, ignoreCase = true) }
            if (gone) {
                minimized.remove(it.packageName)
                lmoHidden.remove(it.packageName)
            }
            return gone
        }
}
