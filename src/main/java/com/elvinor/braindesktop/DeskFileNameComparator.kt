package com.elvinor.braindesktop

import java.io.File

class DeskFileNameComparator : Comparator<File> {
    override fun compare(p1: File, p2: File): Int {
        // Lowercasing makes names that differ only in case compare equal.
        val aName = p1.name.lowercase()
        val bName = p2.name.lowercase()
        return compareValues(aName, bName)
    }
}
