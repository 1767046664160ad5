/*
 * Binds a TaskbarService as a no-argument function; each invoke calls its updateWindow once and
 * returns nothing.
 */
package com.elvinor.braindesktop

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateWindowReference(receiver: Any) : FunctionReferenceImpl(0, receiver, TaskbarService::class.java, "updateWindow", "updateWindow()V", 0), Function0<Unit> {
  override fun invoke(): Unit = (receiver as TaskbarService).updateWindow()
}
