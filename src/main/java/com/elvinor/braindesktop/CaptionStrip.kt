package com.elvinor.braindesktop

/**
 * Filters a window snapshot down to the app windows that get a caption. Kept free of
 * Android types so the filtering can be tested without a live window snapshot.
 */
object CaptionStrip {

    // View ids of AlertDialog chrome.
    val DIALOG_IDS = setOf("parentPanel", "buttonPanel", "alertTitle")

    /**
     * frame holds left, top, right, bottom in px, in the same order as screen.
     */
    class Win(val pkg: String, val frame: IntArray, val content: Boolean, val dialog: Boolean)

    /**
     * Returns the indices of [wins] that get a caption: windows of a package other than
     * [own] with a non-empty frame that reaches fewer than three edges of [screen] (within
     * [slack] px), show content and are not a dialog, have at least one window after them
     * in [wins] but none of the same package whose frame contains theirs, and whose
     * package [launchable] accepts.
     */
    fun windows(
        wins: List<Win>,
        screen: IntArray,
        slack: Int,
        own: String,
        launchable: (String) -> Boolean,
    ): List<Int> = wins.indices.filter { i ->
        val w = wins[i]
        val f = w.frame
        // With screen 0,0,1080,2400 and slack 8, a frame 0,0,1080,1200 reaches three edges and
        // counts as full screen.
        val fullScreen = listOf(
            f[0] <= screen[0] + slack,
            f[1] <= screen[1] + slack,
            f[2] >= screen[2] - slack,
            f[3] >= screen[3] - slack,
        ).count { it } >= 3
        // The last window in wins never gets a caption because nothing follows it.
        val below = wins.drop(i + 1)
        val covered = below.any { b ->
            b.pkg == w.pkg &&
                b.frame[0] <= f[0] && b.frame[1] <= f[1] &&
                b.frame[2] >= f[2] && b.frame[3] >= f[3]
        }
        // launchable runs only for windows that pass every cheaper check before it.
        w.pkg.isNotEmpty() && w.pkg != own && f[2] > f[0] && f[3] > f[1] &&
            !fullScreen && w.content && !w.dialog && below.isNotEmpty() && !covered &&
            launchable(w.pkg)
    }
}
