package com.elvinor.braindesktop

import android.view.View

/**
 * Sets the cell width and a square icon size, both scaled by d.
 */
class DesktopIconSizeLambda(private val cellW: Int, private val d: Float, private val icon: Int) : Function1<View, Unit> {
    override fun invoke(p1: View) {
        val lp = p1.layoutParams
        val iconLp = p1.findViewById<View>(R.id.appIcon).layoutParams
        lp.width = (cellW * d).toInt()
        iconLp.width = (icon * d).toInt()
        // Copying the truncated width keeps the icon exactly square.
        iconLp.height = iconLp.width
        p1.layoutParams = lp
    }

}
