/*
 * Resizes a desktop cell view: its width becomes cellW times d, truncated to an Int.
 */
package com.elvinor.braindesktop

import android.view.View

internal class DesktopIconSizeAction(private val cellW: Int, private val d: Float, private val icon: Int) : (View) -> Unit {
    override fun invoke(v: View) {
        val lp = v.layoutParams
        lp.width = (cellW * d).toInt(); v.layoutParams = lp
        val icw = v.findViewById<View>(R.id.appIcon)
        // The icon's width is icon times d, and its height copies that width so the icon stays
        // square.
        val il = icw.layoutParams; il.width = (icon * d).toInt(); il.height = il.width
    }
}
