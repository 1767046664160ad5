/*
 * A mutable cursor position (row, column) that ScreenBuffer.resize moves to where the cursor lands
 * in the new layout.
 */
package com.elvinor.braindesktop.terminal.emulator

class Position(var row: Int, var col: Int)
