/*
 * Turns each ClipHistory.MB_OPTIONS value into a (value, "N MB") pair for a chooser.
 */
package com.elvinor.braindesktop

object MaxMbOptions : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = ClipHistory.MB_OPTIONS.map {
        Pair(it.toString(), "$it MB")
    }
}
