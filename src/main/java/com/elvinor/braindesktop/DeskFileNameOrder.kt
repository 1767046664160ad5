/*
 * Compares two files by lowercased name, so names that differ only in case compare as equal.
 */
package com.elvinor.braindesktop

import java.io.File
import java.util.Comparator

/** Orders files by name, ignoring case. */
internal class DeskFileNameOrder : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        compareValues(o1.name.lowercase(), o2.name.lowercase())
}
