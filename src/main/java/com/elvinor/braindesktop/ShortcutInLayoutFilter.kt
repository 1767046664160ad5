/*
 * Tests whether a pair's view is a direct child of the given layout, comparing the parent by
 * identity.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.LinearLayout

private class ShortcutInLayoutFilter(private val layout: LinearLayout) : (Pair<View, String>) -> Boolean {
  override fun invoke(pair: Pair<View, String>): Boolean = pair.first.parent === layout
}
