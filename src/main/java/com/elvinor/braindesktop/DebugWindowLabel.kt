/*
 * Formats one window as its type, a colon and its root's package, for example 1:null when the root
 * is missing or can't be read.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityWindowInfo

internal class DebugWindowLabel(private val outer: TaskbarDebugReceiver) : Function1<AccessibilityWindowInfo, CharSequence> {
  override fun invoke(w: AccessibilityWindowInfo): CharSequence = w.type.toString() + ":" + runCatching { w.root?.packageName }.getOrNull()
}
