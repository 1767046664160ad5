/*
 * Searches by view id, building the full id from thenViewId, so "x" looks up
 * com.android.systemui:id/x, and returns all matches.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class SystemUiIdSearch(private val thenViewId: String) : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByViewId("com.android.systemui:id/" + thenViewId)
}
