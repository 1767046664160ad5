/*
 * Reads the switch from the reference on every call, so a switch stored after construction is
 * still reached.
 */
package com.elvinor.braindesktop

import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

/** Unchecks the "always" switch, if it has been created. */
class UncheckAlwaysSwitch(
    private val alwaysSw: Ref.ObjectRef<SwitchCompat?>
) : () -> Unit {
    override fun invoke() {
        alwaysSw.element?.isChecked = false
    }
}
