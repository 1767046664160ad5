/*
 * Maps a search-mode key to its label; any unknown key falls back to "Search box".
 */
package com.elvinor.braindesktop

object SearchLabelFunction : (String) -> String {
    override fun invoke(m: String): String = if (m == "hidden") "Hide" else if (m == "icon") "Search icon only" else "Search box"
}
