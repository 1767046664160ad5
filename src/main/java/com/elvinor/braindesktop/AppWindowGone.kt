/*
 * Returns null while any window of type 1 (AccessibilityWindowInfo.TYPE_APPLICATION) has a root
 * from pkg, and true otherwise.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityWindowInfo

internal class AppWindowGone(private val service: TaskbarService, private val pkg: String) : () -> Boolean? {
  override fun invoke(): Boolean? {
    // If the window list can't be read, it counts as empty, which gives true.
    val wins = runCatching { service.windows }.getOrDefault(emptyList())
    for (w in wins) if (w.type == AccessibilityWindowInfo.TYPE_APPLICATION) {
      // A root or package that can't be read counts as a mismatch.
      val p = runCatching { w.root?.packageName?.toString() }.getOrNull()
      if (p == pkg) return null
    }
    return true
  }
}
