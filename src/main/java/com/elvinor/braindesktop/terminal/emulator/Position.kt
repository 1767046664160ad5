/*
 * A mutable cursor position on a screen buffer: ScreenBuffer.resize moves it in place to the row
 * and column where the cursor's cell lands in the new layout.
 */
package com.elvinor.braindesktop.terminal.emulator

class Position(var row: Int, var col: Int)
