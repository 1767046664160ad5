/*
 * Stand-in for the runtime app's answer to IBrainRuntime.openSession(): the session's id, by which
 * it is resized and closed, and the master side of its pseudo-terminal.
 */
package id.elvinor.runtime;

import android.os.ParcelFileDescriptor;

public class RuntimeSession {
  public final int id;
  public final ParcelFileDescriptor pty;

  public RuntimeSession(int id, ParcelFileDescriptor pty) {
    this.id = id;
    this.pty = pty;
  }
}
