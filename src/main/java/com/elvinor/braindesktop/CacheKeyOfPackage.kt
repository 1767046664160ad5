/*
 * Matches keys that end with a slash followed by the package, so for pkg "a.b" the key "x/a.b"
 * matches but "x/a.bc" does not.
 */
package com.elvinor.braindesktop

private class CacheKeyOfPackage(val pkg: String) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.endsWith("/$pkg")
}
