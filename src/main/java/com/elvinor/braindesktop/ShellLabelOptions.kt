/*
 * Yields shell (key, label) pairs in the order sh, linux, labelled by the given function.
 */
package com.elvinor.braindesktop

class ShellLabelOptions(
    private val shellLabel: (String) -> String
) : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = listOf("sh", "linux").map { Pair(it, shellLabel(it)) }
}
