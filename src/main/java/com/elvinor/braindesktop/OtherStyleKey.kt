/*
 * Keeps keys not prefixed by the style plus a slash; for "dark", "dark/x" fails but "darker/x"
 * passes.
 */
package com.elvinor.braindesktop

private class OtherStyleKey(val style: String) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = !it.startsWith("$style/")
}
