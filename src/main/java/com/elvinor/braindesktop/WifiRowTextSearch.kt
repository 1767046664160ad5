/*
 * Returns all nodes under the root whose text contains ssid, ignoring case, so longer names that
 * include it also match.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class WifiRowTextSearch(private val ssid: String) : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByText(ssid)
}
