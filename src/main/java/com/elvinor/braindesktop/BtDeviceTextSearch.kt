/*
 * Finds nodes under the root whose text contains name, ignoring case. Because this is not an exact
 * match, callers must filter the results.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class BtDeviceTextSearch(private val name: String) : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByText(name)
}
