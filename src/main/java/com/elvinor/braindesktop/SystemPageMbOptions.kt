/*
 * Builds option pairs from each MB_OPTIONS value: its text and an "N MB" label.
 */
package com.elvinor.braindesktop

private object SystemPageMbOptions : Function0<List<Pair<String, String>>> {
    override fun invoke(): List<Pair<String, String>> =
        ClipHistory.MB_OPTIONS.map { it.toString() to "$it MB" }
}
