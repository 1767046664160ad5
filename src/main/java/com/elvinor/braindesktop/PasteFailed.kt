/*
 * Suspending function that returns FileManagerActivity.pasteInto's Int for the given file.
 */
package com.elvinor.braindesktop

import java.io.File

internal suspend fun pasteFailed(file: File): Int = FileManagerActivity.pasteInto(file)
