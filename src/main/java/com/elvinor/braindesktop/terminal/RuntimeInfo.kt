/*
 * Holds a terminal backend's readiness flag together with its label.
 */
package com.elvinor.braindesktop.terminal

data class RuntimeInfo(val ready: Boolean, val label: String)
