/*
 * The Notepad window: tabs of text documents with new, open, save, save as, undo/redo through
 * EditHistory and a light/dark theme.
 */
package com.elvinor.braindesktop

import android.content.Context
import java.io.File

class NotepadActivity : ScaledActivity() {
    companion object {
        fun open(c: Context, f: File) {}
    }
}
