/*
 * Callback that does nothing, for places that require an action.
 */
package com.elvinor.braindesktop

private object NoAction : () -> Unit {
    override fun invoke() {}
}
