/*
 * Owns one terminal: a TerminalEmulator guarded by lock, and a PtyProcess that is spawned on the
 * first resize so the shell starts at the real screen size. Before the PTY exists, input is queued
 * in beforeStart. It is then flushed to the process inside the same lock that publishes it. PTY
 * output is parsed into the emulator under lock, and screen notifications are coalesced into one
 * pending post to the main looper. Emulator replies go back to the process through write, while
 * clipboard, shell-integration and exit events are posted to the main thread.
 */
package com.elvinor.braindesktop.terminal

import android.os.Handler
import android.os.Looper
import com.elvinor.braindesktop.terminal.emulator.TerminalEmulator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One terminal instance: an emulator, a PTY running the shell, and the buffering in ->
 * emulator needed to interleave bytes correctly.
 *
 * Threading: screen buffer access is guarded by [lock]. PTY output is parsed under the lock;
 * the emulator's replies are written directly from the parse.
 */
class TerminalSession(
    private val program: String,
    private val cwd: String,
    private val argv: Array<String>,
    private val env: Array<String>,
    scrollbackLines: Int,
    private val listener: Listener,
    /** Starts the underlying PTY process. Needs to return before the session delivers any output. */
    private val spawn: (columns: Int, rows: Int) -> PtyProcess? = { cols, rows ->
        PtyProcess.spawn(program, cwd, argv, env, cols, rows)
    }
) {
    // Every callback here is posted to the main looper's Handler, so implementations run on the UI
    // thread and never while lock is held.
    interface Listener {
        fun onScreenChanged(session: TerminalSession)
        fun onExit(session: TerminalSession, code: Int)
        /** Shell-integration event. Delivered on the UI thread. */
        fun onShellIntegration(session: TerminalSession, sequence: String, output: String?) {}
        /** Clipboard write requested by the terminal. Delivered on the UI thread. */
        fun onClipboard(session: TerminalSession, text: String) {}
    }

    private val main = Handler(Looper.getMainLooper())
    /** Guards [emulator], its screen buffer, and its palette. */
    val lock = Any()

    // Starts at 80x24 until the first resize supplies the view's size; the Host bridges parser
    // side effects back into this session.
    val emulator =
        TerminalEmulator(
            80,
            24,
            scrollbackLines,
            object : TerminalEmulator.Host {
                override fun reply(text: String) {
                    // Replies originate during parsing, with the emulator lock held; they go
                    // straight to the process.
                    this@TerminalSession.write(text)
                }
                // Posted rather than called directly, so the listener runs on the main thread
                // instead of the thread doing the parse.
                override fun onClipboard(text: String) {
                    main.post { listener.onClipboard(this@TerminalSession, text) }
                }
                override fun onShellIntegration(sequence: String, output: String?) {
                    main.post { listener.onShellIntegration(this@TerminalSession, sequence, output) }
                }
            }
        )

    // Stays null until spawn succeeds and the queued input has been flushed; isRunning also needs
    // exitCode to still be null.
    @Volatile private var process: PtyProcess? = null
    /** Written before the process was spawned; replayed once it is. */
    private val beforeStart = mutableListOf<ByteArray>()
    // Set by the first resize, so later resizes go to the PTY instead of spawning again.
    private var started = false
    var pid: Int = -1; private set
    @Volatile var exitCode: Int? = null; private set
    val isRunning: Boolean get() = process != null && exitCode == null

    // Coalesces screen notifications: only one notifyScreen is posted at a time. The flag is
    // cleared before the listener runs, so changes made during the callback schedule another post.
    private val notifyPending = AtomicBoolean(false)
    private val notifyScreen = Runnable {
        notifyPending.set(false)
        listener.onScreenChanged(this)
    }

    private fun screenChanged() {
        if (notifyPending.compareAndSet(false, true)) main.post(notifyScreen)
    }

    // region Sizing

    /**
     * Called from the view's measure/layout. The first call sizes the emulator *before* the
     * shell starts, so the shell starts with the real size.
     */
    fun resize(columns: Int, rows: Int, cellWidthPx: Int, cellHeightPx: Int) {
        // The emulator's own columns and rows are read back after its resize, rather than reusing
        // the arguments, so the PTY gets exactly the grid the emulator uses.
        val cols: Int
        val newRows: Int
        synchronized(lock) {
            emulator.cellWidthPx = cellWidthPx
            emulator.cellHeightPx = cellHeightPx
            emulator.resize(columns, rows)
            cols = emulator.columns
            newRows = emulator.rows
        }
        // The first call spawns the shell at this size; later calls only tell a running PTY the
        // new size.
        if (!started) start(cols, newRows) else process?.resize(cols, newRows)
        screenChanged()
    }

    private fun start(columns: Int, rows: Int) {
        started = true
        // Any throwable from spawn, or a null result, is turned into text on the screen followed
        // by an exit with code 1. Setting exitCode also makes write drop input from then on
        // instead of queueing it.
        val pty = try {
            spawn(columns, rows)
        } catch (e: Throwable) {
            // Report spawn failures in the terminal rather than letting them take the app down.
            writeToScreen("\r\n${e.message ?: e.javaClass.simpleName}\r\n")
            null
        }
        if (pty == null) {
            writeToScreen("\r\nCannot start $program\r\n")
            exitCode = 1
            main.post { listener.onExit(this, 1) }
            return
        }
        pid = pty.pid
        // Order matters here: anything typed before this point reaches the shell first.
        synchronized(beforeStart) { for (bytes in beforeStart) pty.write(bytes); beforeStart.clear(); process = pty }
        // The output callback appends under lock, then schedules a notification outside the lock.
        // The exit callback records the code before posting onExit.
        pty.start(
            { bytes, length ->
                synchronized(lock) { emulator.append(bytes, length) }
                screenChanged()
            },
            { code ->
                exitCode = code
                main.post { listener.onExit(this, code) }
            }
        )
    }

    // endregion

    fun write(data: ByteArray) {
        // Fast path without locking. The slow path checks process again under beforeStart because
        // start assigns it inside that same lock, so a write either lands in the queue before the
        // flush or goes straight to the process, never lost or out of order.
        process?.let { it.write(data); return }
        synchronized(beforeStart) {
            val proc = process
            when {
                proc != null -> proc.write(data)
                exitCode == null -> beforeStart += data
            }
        }
    }

    fun write(text: String) = write(text.toByteArray())

    /** Writes straight into the screen, bypassing the shell. */
    fun writeToScreen(text: String) {
        val bytes = text.toByteArray()
        synchronized(lock) { emulator.append(bytes, bytes.size) }
    }

    /** Pastes text as prepared by the emulator. */
    fun paste(text: String) {
        // The emulator transforms the text under lock; the resulting bytes are written after the
        // lock is released.
        write(synchronized(lock) { emulator.pasteText(text) })
    }

    fun resetColors() = synchronized(lock) { emulator.palette.reset() }

    fun close() {
        // Does nothing if the process was never spawned; otherwise it hangs up before closing.
        process?.let { it.hangup(); it.close() }
    }
}
