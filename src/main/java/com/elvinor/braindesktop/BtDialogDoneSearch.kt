/*
 * Collects every node under the given root whose system UI view id is done_button. An empty list
 * means there is none.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal object BtDialogDoneSearch : (AccessibilityNodeInfo) -> MutableList<AccessibilityNodeInfo> {
  override fun invoke(it: AccessibilityNodeInfo): MutableList<AccessibilityNodeInfo> = it.findAccessibilityNodeInfosByViewId("com.android.systemui:id/done_button")
}
