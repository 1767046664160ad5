/*
 * Looks up a framework view id in each root in list order and returns the first match, so earlier
 * roots take precedence.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class FrameworkIdLookup(private val roots: List<AccessibilityNodeInfo>) : (String) -> AccessibilityNodeInfo? {
  override fun invoke(id: String): AccessibilityNodeInfo? {
    val all = ArrayList<AccessibilityNodeInfo>()
    // The id gets the android:id/ prefix, so "x" becomes android:id/x.
    for (r in roots) all.addAll(r.findAccessibilityNodeInfosByViewId("android:id/" + id))
    return all.firstOrNull()
  }
}
