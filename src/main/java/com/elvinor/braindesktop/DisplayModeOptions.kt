/*
 * Supplies the display mode choices as key-to-label pairs, mirror first, then extend.
 */
package com.elvinor.braindesktop

object DisplayModeOptions : () -> List<Pair<String, String>> {
  override fun invoke(): List<Pair<String, String>> = listOf("mirror" to "Mirror", "extend" to "Extend")
}
