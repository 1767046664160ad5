package com.elvinor.braindesktop

import java.io.File

// Moves each file to the trash and returns the ones that couldn't be moved.
internal suspend fun trashFailed(files: List<File>): List<File> =
    files.filterNot { FileManagerActivity.trash(it) }
