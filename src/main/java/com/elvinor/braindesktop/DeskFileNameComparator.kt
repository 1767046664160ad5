/*
 * Orders files by lowercased name, so "A.txt" sorts before "b.txt", and names differing only in
 * case compare equal.
 */
package com.elvinor.braindesktop

import java.io.File

class DeskFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aName = a.name.lowercase()
        val bName = b.name.lowercase()
        return compareValues(aName, bName)
    }
}
