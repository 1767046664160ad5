/*
 * Maps a shell key to its label; anything but "linux" reads as the Android shell.
 */
package com.elvinor.braindesktop

object ShellLabelFunction : (String) -> String {
    override fun invoke(v: String): String = if (v == "linux") "Linux (Brain Code)" else "Android shell (sh)"
}
