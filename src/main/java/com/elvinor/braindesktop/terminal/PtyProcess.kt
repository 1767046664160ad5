/*
 * Wraps a pseudo-terminal master descriptor in stream I/O, and start runs three daemon threads per
 * process: a reader that feeds output to a callback, a writer that drains a byte queue capped at 1
 * MiB, and a waiter that records the exit code, closes the descriptor and reports the exit. Local
 * processes come from spawn and are resized, waited on and hung up through PtyNative by fd and
 * pid. Remote ones come from remote and forward resize and hangup through the Remote callback.
 * write only queues, so nothing reaches the terminal until start has launched the writer.
 */
package com.elvinor.braindesktop.terminal

import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * A child process attached to a pseudo-terminal: one fd for master I/O, plus the
 * pid for wait/close management. Either spawned locally through PtyNative or
 * handed over by a remote runtime.
 */
class PtyProcess private constructor(
    private val masterFd: Int,
    val pid: Int,
    private val pfd: ParcelFileDescriptor,
    private val remote: Remote? = null,
) {
    /**
     * Remote half of a PTY whose process lives in another app; resize and
     * close are forwarded to that app.
     */
    interface Remote {
        @Throws(RemoteException::class)
        fun resize(cols: Int, rows: Int)
        @Throws(RemoteException::class)
        fun close()
    }

    private val input = FileInputStream(pfd.fileDescriptor)
    private val output = FileOutputStream(pfd.fileDescriptor)

    /** Queue keyboard input off the UI thread; PTY/binder writes may block. */
    private val writes = LinkedBlockingQueue<ByteArray>()
    private val queuedBytes = AtomicLong()

    private var closed = false

    /** null while running; set by the waiter thread once the process has ended. */
    @Volatile var exitCode: Int? = null
        private set

    /**
     * onOutput gets the shared read buffer and a byte count; the buffer is overwritten by the next
     * read, so a callback that keeps the bytes must copy them.
     */
    fun start(onOutput: (ByteArray, Int) -> Unit, onExit: (Int) -> Unit) {
        val reader = Thread({
            val buf = ByteArray(READ_BUFFER)
            try {
                while (true) {
                    val n = input.read(buf)
                    // A negative count means end of stream, which for a remote PTY is also the
                    // only sign that the process ended.
                    if (n < 0) break
                    if (n > 0) onOutput(buf, n)
                }
            } catch (_: IOException) {
                // fd closed under us
            }
        }, "pty-$pid-read").apply { isDaemon = true; start() }

        Thread({
            while (true) {
                val data = writes.take()
                // STOP is matched by identity, and write drops empty arrays, so only the sentinel
                // offered by close can end this loop.
                if (data === STOP) break
                // The count is released as the chunk leaves the queue, so the cap covers only data
                // not yet handed to output.
                queuedBytes.addAndGet(-data.size.toLong())
                try {
                    output.write(data)
                } catch (_: IOException) {
                    break
                }
            }
        }, "pty-$pid-write").apply { isDaemon = true; start() }

        Thread({
            var code = 0
            if (remote != null) {
                // No exit status comes back from the remote side; reader EOF marks the end.
                reader.join()
            } else {
                // A native failure is swallowed and leaves the exit code at 0.
                try { code = PtyNative.waitFor(pid) } catch (_: Throwable) {}
            }
            exitCode = code
            // After a local exit the reader gets up to 300 ms to deliver the remaining output
            // before the descriptor closes; the remote branch has already joined it fully.
            if (remote == null) reader.join(EXIT_DRAIN_MS)
            close()
            onExit(code)
        }, "pty-$pid-wait").apply { isDaemon = true; start() }
    }

    fun write(data: ByteArray) {
        if (exitCode != null || data.isEmpty()) return
        // Space is reserved first and rolled back if the total passes 1 MiB: with 1,048,000 bytes
        // queued, a 1,000-byte chunk makes 1,049,000 > 1,048,576 and is discarded whole.
        if (queuedBytes.addAndGet(data.size.toLong()) > MAX_QUEUED_BYTES) {
            queuedBytes.addAndGet(-data.size.toLong())
            return
        }
        writes += data
    }

    /**
     * Shares the lock with close, so once close has set closed, no later resize reaches the
     * descriptor or the remote session.
     */
    @Synchronized
    fun resize(cols: Int, rows: Int) {
        if (closed) return
        val session = remote
        if (session != null) {
            runCatching { session.resize(cols, rows) }
        } else {
            PtyNative.setWinSize(masterFd, cols, rows)
        }
    }

    fun hangup() {
        // Skipped once an exit code exists; for a remote PTY it asks the runtime to close the
        // session, and runCatching discards any RemoteException.
        if (exitCode != null) return
        val session = remote
        if (session != null) {
            runCatching { session.close() }
        } else {
            PtyNative.hangup(pid)
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        // STOP lets the writer finish chunks queued before it, and closing pfd also ends the
        // reader loop.
        writes.offer(STOP)
        try { pfd.close() } catch (_: IOException) {}
    }

    companion object {
        private const val READ_BUFFER = 16 * 1024
        private const val MAX_QUEUED_BYTES = 1024L * 1024
        private const val EXIT_DRAIN_MS = 300L
        private val STOP = ByteArray(0)

        /** Null if the native spawn failed. */
        fun spawn(cmd: String, cwd: String, argv: Array<String>, env: Array<String>, cols: Int, rows: Int): PtyProcess? {
            // Sizes are clamped to at least 1, so cols 0 and rows 0 spawn a 1x1 terminal.
            val result = PtyNative.createSubprocess(cmd, cwd, argv, env, cols.coerceAtLeast(1), rows.coerceAtLeast(1))
                ?: return null
            val masterFd = result[0]
            // adoptFd gives pfd ownership of the master fd, so closing pfd closes it; masterFd is
            // kept for setWinSize.
            val pfd = ParcelFileDescriptor.adoptFd(masterFd)
            return PtyProcess(masterFd, result[1], pfd)
        }

        /**
         * Remote processes carry pid -1; within this class that value only appears in thread
         * names, since waiting and hangup take the Remote branch.
         */
        fun remote(pty: ParcelFileDescriptor, remote: Remote): PtyProcess =
            PtyProcess(pty.fd, -1, pty, remote)
    }
}
