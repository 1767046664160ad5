/*
 * Returns every node under the given root whose system UI view id is done_button. An empty list
 * means none was found.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal object TileDialogDoneSearch : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByViewId("com.android.systemui:id/done_button")
}
