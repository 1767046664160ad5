/*
 * Supplies the four taskbar position choices as key-to-label pairs; the object is private to this
 * file.
 */
package com.elvinor.braindesktop

private object TaskbarPositionOptions : () -> List<Pair<String, String>> {
  override fun invoke(): List<Pair<String, String>> = listOf("bottom" to "Bottom", "top" to "Top", "left" to "Left", "right" to "Right")
}
