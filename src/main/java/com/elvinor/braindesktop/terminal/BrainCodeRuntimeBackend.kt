/*
 * Serves terminal sessions from a separate runtime service reached through IBrainRuntime instead
 * of a local process. Readiness is copied from the service's own info. open passes TerminalSession
 * an empty command plus a trailing lambda that opens a session on the service and wraps the
 * returned PTY descriptor with PtyProcess.remote, routing resize and close back by session id.
 */
package com.elvinor.braindesktop.terminal

import id.elvinor.runtime.IBrainRuntime

/** Terminal backend served by the Brain Code runtime service. */
class BrainCodeRuntimeBackend(private val service: IBrainRuntime) : TerminalBackend {

    override fun info(): RuntimeInfo = RuntimeInfo(service.info().ready, LABEL)

    override fun open(cfg: SessionConfig, listener: TerminalSession.Listener): TerminalSession {
        // The cols and rows handed to this lambda go into the runtime's SessionConfig, so the
        // remote PTY starts at the size the lambda is given.
        return TerminalSession(LABEL, cfg.cwd, emptyArray(), emptyArray(), SCROLLBACK, listener) { cols, rows ->
            val raw = service.openSession(
                id.elvinor.runtime.SessionConfig().apply { this.cols = cols; this.rows = rows }
            )
            // The runtime owns the process; resize and close go back to it over binder.
            PtyProcess.remote(raw.pty, object : PtyProcess.Remote {
                override fun resize(cols: Int, rows: Int) {
                    service.resize(raw.id, cols, rows)
                }
                override fun close() {
                    service.close(raw.id)
                }
            })
        }
    }

    companion object {
        const val LABEL = "Brain Code"
        const val BIND = "id.elvinor.runtime.BIND"
        const val REQUEST_ACCESS = "id.elvinor.runtime.REQUEST_ACCESS"
        val PACKAGES = listOf("id.elvinor.code", "com.elvinor.braincode")
        private const val SCROLLBACK = 2000
    }
}
