/*
 * A do-nothing callback for places that require an action.
 */
package com.elvinor.braindesktop

internal object EmptyMenuAction : () -> Unit {
    override fun invoke() {}
}
