/*
 * Predicate that keeps only (view, key) pairs whose view is currently a direct child of the given
 * container.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.LinearLayout

class ShortcutRowFilter(
    private val container: LinearLayout
) : (Pair<View, String>) -> Boolean {
    override fun invoke(pair: Pair<View, String>): Boolean = pair.first.parent == container
}
