/*
 * Yields search-mode (key, label) pairs in the order box, icon, hidden, labelled by the given
 * function.
 */
package com.elvinor.braindesktop

class SearchLabelOptions(
    private val searchLabel: (String) -> String
) : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = listOf("box", "icon", "hidden").map { Pair(it, searchLabel(it)) }
}
