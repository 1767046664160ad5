/*
 * Orders Wi-Fi scan results so the one whose SSID equals the given current name comes before all
 * others.
 */
package com.elvinor.braindesktop

import android.net.wifi.ScanResult

class WifiCurrentFirst(private val current: String) : Comparator<ScanResult> {
    /**
     * Arguments are swapped: a matching and b not gives compareValues(false, true) = -1, so a
     * sorts first.
     */
    override fun compare(a: ScanResult, b: ScanResult): Int =
        compareValues(b.SSID == current, a.SSID == current)
}
