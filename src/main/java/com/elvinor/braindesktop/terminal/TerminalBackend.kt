/*
 * Contract shared by the local shell and runtime-service backends: report readiness and open
 * sessions.
 */
package com.elvinor.braindesktop.terminal

/** A source of terminal sessions. */
interface TerminalBackend {
    fun info(): RuntimeInfo
    fun open(cfg: SessionConfig, listener: TerminalSession.Listener): TerminalSession
}
