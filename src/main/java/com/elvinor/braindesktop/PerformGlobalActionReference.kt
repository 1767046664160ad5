/*
 * Binds a TaskbarService as a function from Int to Boolean that forwards the action code to its
 * performGlobalAction and returns that result.
 */
package com.elvinor.braindesktop

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PerformGlobalActionReference(receiver: Any) : FunctionReferenceImpl(1, receiver, TaskbarService::class.java, "performGlobalAction", "performGlobalAction(I)Z", 0), Function1<Int, Boolean> {
  override fun invoke(action: Int): Boolean = (receiver as TaskbarService).performGlobalAction(action)
}
