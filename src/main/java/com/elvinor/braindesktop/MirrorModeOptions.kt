/*
 * Supplies the two mode choices, mirror and extend, as (key, label) pairs.
 */
package com.elvinor.braindesktop

object MirrorModeOptions : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = listOf("mirror" to "Mirror", "extend" to "Extend")
}
