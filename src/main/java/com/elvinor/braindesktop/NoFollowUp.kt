/*
 * Follow-up that does nothing, for callers that need no further step.
 */
package com.elvinor.braindesktop

private object NoFollowUp : () -> Unit {
    override fun invoke() {}
}
