/*
 * Closes the start menu by calling toggleStartMenu with false when invoked.
 */
package com.elvinor.braindesktop

internal class StartMenuCloser(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.toggleStartMenu(false) }
}
