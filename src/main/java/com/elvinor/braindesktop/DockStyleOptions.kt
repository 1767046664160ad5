/*
 * Supplies the four dock style choices as key-to-label pairs; the object is private to this file.
 */
package com.elvinor.braindesktop

private object DockStyleOptions : () -> List<Pair<String, String>> {
  override fun invoke(): List<Pair<String, String>> = listOf("windows" to "Taskbar", "mac" to "Dock", "ubuntu" to "Side launcher", "communicator" to "Communicator")
}
