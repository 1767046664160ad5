/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.elvinor.braindesktop

internal object LmoButtonNoop : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean): Unit = Unit
}
