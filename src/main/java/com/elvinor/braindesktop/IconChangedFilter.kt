/*
 * For pkg "a.b", "x/a.b" matches but "xa.b" does not.
 */
package com.elvinor.braindesktop

class IconChangedFilter(private val pkg: String) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it.endsWith("/" + pkg)
    }
}
