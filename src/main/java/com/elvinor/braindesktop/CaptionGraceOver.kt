/*
 * Tests whether a pair's timestamp lies more than 3,000 units before now; the Boolean half is
 * ignored.
 */
package com.elvinor.braindesktop

private class CaptionGraceOver(val now: Long) : (Pair<Boolean, Long>) -> Boolean {
    override fun invoke(it: Pair<Boolean, Long>): Boolean = now - it.second > 3_000
}
