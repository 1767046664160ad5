/*
 * Binds an SSID into a function that finds accessibility nodes under a given node matching that
 * text.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class WifiRowTextSearchAlt(private val ssid: String) : (AccessibilityNodeInfo) -> List<AccessibilityNodeInfo> {
    override fun invoke(it: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        return it.findAccessibilityNodeInfosByText(ssid)
    }
}
