/*
 * Close callback whose body is empty, so invoking it does nothing.
 */
package com.elvinor.braindesktop

object CloseNoop : () -> Unit {
    override fun invoke() {
    }
}
