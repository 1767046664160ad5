/*
 * Adapts a no-argument action into a Boolean callback that runs it whatever the result.
 */
package com.elvinor.braindesktop

private class DropWhateverResult(val drop: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(closed: Boolean) {
            drop()
        }
}
