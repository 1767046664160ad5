package com.elvinor.braindesktop

// No-op callback used when refreshing the freeform-off state.
internal object RefreshFreeformOff : () -> Unit {
    /**
     * Does nothing; invoking it any number of times changes no state.
     */
    override fun invoke() = Unit
}
