/*
 * Decrements a shared counter on each call and runs done when it hits zero.
 */
package com.elvinor.braindesktop

import kotlin.jvm.internal.Ref

private class CloseCountdown(val left: Ref.IntRef, val done: () -> Unit) : () -> Unit {
    /**
     * Pre-decrement: starting at 2, the second call fires done; starting at 0 or below, done never
     * fires.
     */
    override fun invoke() { if (--left.element == 0) done() }
}
