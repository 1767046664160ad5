/*
 * Adapts a drop action to a Boolean callback, running it whatever confirmed is.
 */
package com.elvinor.braindesktop

class CloseAfterDrop(private val drop: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        drop()
    }
}
