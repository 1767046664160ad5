/*
 * Carries a session's working directory and extra NAME=value environment entries, empty by
 * default.
 */
package com.elvinor.braindesktop.terminal

data class SessionConfig(val cwd: String, val env: List<String> = emptyList())
