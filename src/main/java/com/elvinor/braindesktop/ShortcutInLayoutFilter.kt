package com.elvinor.braindesktop

import android.view.View
import android.widget.LinearLayout

private class ShortcutInLayoutFilter(private val layout: LinearLayout) : (Pair<View, String>) -> Boolean {
  /**
   * Identity check keeps only views whose direct parent is this layout.
   */
  override fun invoke(it: Pair<View, String>): Boolean = it.first.parent === layout
}
