/*
 * True when the timestamp is over 4000 ms before now; exactly 4000 is false.
 */
package com.elvinor.braindesktop

class OlderThan4Seconds(private val now: Long) : (Long) -> Boolean {
    override fun invoke(it: Long): Boolean {
        return now - it > 4000
    }
}
