/*
 * Supplies the fixed platform choices as (key, display name) pairs in display order.
 */
package com.elvinor.braindesktop

object PlatformOptions : () -> List<Pair<String, String>> {
    override fun invoke(): List<Pair<String, String>> = listOf("windows" to "Windows 11", "mac" to "macOS", "ubuntu" to "Ubuntu / Linux", "communicator" to "Communicator")
}
