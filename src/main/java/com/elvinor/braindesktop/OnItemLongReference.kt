/*
 * Binds a FileManagerActivity so that calling this (File, View) function passes both arguments on
 * to its onItemLong.
 */
package com.elvinor.braindesktop

import android.view.View
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnItemLongReference(
    receiver: FileManagerActivity,
) : FunctionReferenceImpl(
    2,
    receiver,
    FileManagerActivity::class.java,
    "onItemLong",
    "onItemLong(Ljava/io/File;Landroid/view/View;)V",
    0,
), (File, View) -> Unit {
    /**
     * The cast holds because the constructor only accepts a FileManagerActivity.
     */
    override fun invoke(file: File, view: View) {
        (receiver as FileManagerActivity).onItemLong(file, view)
    }
}
