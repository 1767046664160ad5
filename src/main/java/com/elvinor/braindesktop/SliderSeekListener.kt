/*
 * Adapts SeekBar's three-method listener to a single Int callback that fires for user drags only.
 */
package com.elvinor.braindesktop

import android.widget.SeekBar

class SliderSeekListener(
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        // Programmatic progress updates arrive with fromUser false, so setting the bar from
        // current state never echoes back into onChange.
        if (fromUser) onChange(p)
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
