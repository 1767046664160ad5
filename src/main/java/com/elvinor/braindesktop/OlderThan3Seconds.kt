/*
 * True when the pair's timestamp is over 3000 ms before now; the flag is ignored.
 */
package com.elvinor.braindesktop

class OlderThan3Seconds(private val now: Long) : (Pair<Boolean, Long>) -> Boolean {
    override fun invoke(it: Pair<Boolean, Long>): Boolean {
        return now - it.second > 3_000
    }
}
