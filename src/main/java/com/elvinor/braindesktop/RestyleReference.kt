/*
 * Single-argument callable that calls restyle on its bound FileManagerActivity with the given
 * View.
 */
package com.elvinor.braindesktop

import android.view.View
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestyleReference(
    receiver: FileManagerActivity,
) : FunctionReferenceImpl(
    1,
    receiver,
    FileManagerActivity::class.java,
    "restyle",
    "restyle(Landroid/view/View;)V",
    0,
), (View) -> Unit {
    /**
     * The cast is sound because only a FileManagerActivity can be passed in.
     */
    override fun invoke(view: View) {
        (receiver as FileManagerActivity).restyle(view)
    }
}
