/*
 * Sizes a desktop cell and its icon by scaling with d, keeping the icon square.
 */
package com.elvinor.braindesktop

import android.view.View

class DesktopIconSizer(private val cellW: Int, private val d: Float, private val icon: Int) : (View) -> Unit {
    override fun invoke(v: View) {
        val lp = v.layoutParams
        val iconLp = v.findViewById<View>(R.id.appIcon).layoutParams
        // With cellW 80 and d 2.5 the width is 200; fractions are truncated.
        lp.width = (cellW * d).toInt()
        iconLp.width = (icon * d).toInt()
        iconLp.height = iconLp.width
        v.layoutParams = lp
    }

}
