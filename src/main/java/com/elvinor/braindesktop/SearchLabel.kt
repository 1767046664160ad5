/*
 * Maps a search mode key to its label; any key other than hidden or icon shows Search box.
 */
package com.elvinor.braindesktop

private object SearchLabel : (String) -> String {
  override fun invoke(m: String): String = when (m) {
    "hidden" -> "Hide"
    "icon" -> "Search icon only"
    else -> "Search box"
  }
}
