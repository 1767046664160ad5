/*
 * Turns each ClipHistory.MAX_OPTIONS value into a (value, "N items") pair, e.g. 50 becomes ("50",
 * "50 items").
 */
package com.elvinor.braindesktop

object MaxItemsOptions : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = ClipHistory.MAX_OPTIONS.map {
        Pair(it.toString(), "$it items")
    }
}
