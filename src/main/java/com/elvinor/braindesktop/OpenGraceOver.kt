/*
 * True once more than 4,000 units separate now from the timestamp; now 10,000 and 6,000 gives
 * false.
 */
package com.elvinor.braindesktop

private class OpenGraceOver(val now: Long) : (Long) -> Boolean {
    override fun invoke(it: Long): Boolean = now - it > 4_000
}
