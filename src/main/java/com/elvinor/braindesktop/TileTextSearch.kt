/*
 * Text search for label under one root. Matches are case-insensitive substrings and can include
 * unrelated nodes.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class TileTextSearch(private val label: String) : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByText(label)
}
