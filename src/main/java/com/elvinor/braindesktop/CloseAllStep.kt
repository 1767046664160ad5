/*
 * Decrements the shared counter; done runs only on the call reaching exactly zero.
 */
package com.elvinor.braindesktop

import kotlin.jvm.internal.Ref

class CloseAllStep(private val left: Ref.IntRef, private val done: () -> Unit) : () -> Unit {
    override fun invoke() {
        left.element--; if (left.element == 0) done()
    }
}
