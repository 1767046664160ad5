/*
 * Wraps another scan-result comparator and breaks its ties by signal level.
 */
package com.elvinor.braindesktop

import android.net.wifi.ScanResult

class WifiLevelTiebreak(
    private val delegate: Comparator<ScanResult>
) : Comparator<ScanResult> {
    /**
     * Any nonzero delegate result wins outright. On a tie, level is compared b against a, so -50
     * dBm sorts before -70 dBm.
     */
    override fun compare(a: ScanResult, b: ScanResult): Int =
        delegate.compare(a, b).takeIf { it != 0 } ?: compareValues(b.level, a.level)
}
