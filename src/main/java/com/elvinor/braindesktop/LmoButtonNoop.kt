/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.elvinor.braindesktop

internal object LmoButtonNoop : (Boolean) -> Unit {
  override fun invoke(value: Boolean): Unit = Unit
}
