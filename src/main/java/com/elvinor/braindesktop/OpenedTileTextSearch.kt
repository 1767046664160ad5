/*
 * Returns nodes under the root whose text contains label, ignoring case, as the platform's text
 * search does.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class OpenedTileTextSearch(private val label: String) : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByText(label)
}
