package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityWindowInfo

/** Formats a window as "type:package" for the debug dump; the package is
 *  null when the window's root can't be read. */
internal class DebugWindowLabelAlt(private val outer: TaskbarDebugReceiver) : (AccessibilityWindowInfo) -> CharSequence {
    override fun invoke(w: AccessibilityWindowInfo): CharSequence {
        // A missing root also prints as the literal text "null", never as an empty string.
        return "${w.type}:${runCatching { w.root?.packageName }.getOrNull()}"
    }
}
