package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class Taskbar_Companion_closeAll_1_1(val left: Ref.IntRef, val done: () -> Unit) : Lambda<Unit>(0), () -> Unit {
    /**
     * Shared countdown; done runs only on the call that brings left to zero.
     */
    override fun invoke() { if (--left.element == 0) done() }
}
