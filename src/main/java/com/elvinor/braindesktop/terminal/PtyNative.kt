/*
 * Declares the native calls that create a child on a new pseudo-terminal, set its window size,
 * wait for its exit and hang it up; the library loads once, when the object is first used.
 */
package com.elvinor.braindesktop.terminal

/**
 * JNI surface over `libbdpty.so`.
 */
object PtyNative {
    init { System.loadLibrary("bdpty") }

    /** [masterFd, pid] on success, null on failure. */
    @JvmStatic
    external fun createSubprocess(
        cmd: String,
        cwd: String,
        argv: Array<String>,
        env: Array<String>,
        cols: Int,
        rows: Int,
    ): IntArray?

    @JvmStatic external fun setWinSize(fd: Int, cols: Int, rows: Int)
    /** Blocks until the child exits; returns its exit code. */
    @JvmStatic external fun waitFor(pid: Int): Int
    @JvmStatic external fun hangup(pid: Int)
}
