/*
 * Callable wrapper that sends each (File, View) call to onItemMenu on the FileManagerActivity it
 * was built with.
 */
package com.elvinor.braindesktop

import android.view.View
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnItemMenuReference(
    receiver: FileManagerActivity,
) : FunctionReferenceImpl(
    2,
    receiver,
    FileManagerActivity::class.java,
    "onItemMenu",
    "onItemMenu(Ljava/io/File;Landroid/view/View;)V",
    0,
), (File, View) -> Unit {
    /**
     * The receiver is always a FileManagerActivity, since that is the only constructor type.
     */
    override fun invoke(file: File, view: View) {
        (receiver as FileManagerActivity).onItemMenu(file, view)
    }
}
