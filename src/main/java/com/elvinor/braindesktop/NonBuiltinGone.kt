/*
 * Predicate that treats every app without a built-in entry as gone and clears it from minimized
 * and lmoHidden; built-in apps return false and keep their state.
 */
package com.elvinor.braindesktop

import com.elvinor.braindesktop.Taskbar.Companion.lmoHidden
import com.elvinor.braindesktop.Taskbar.Companion.minimized

private object NonBuiltinGone : (AppInfo) -> Boolean {
    override fun invoke(it: AppInfo): Boolean {
            val gone = it.builtin == null
            if (gone) {
                minimized.remove(it.packageName)
                lmoHidden.remove(it.packageName)
            }
            return gone
        }
}
