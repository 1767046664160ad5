/* Stands in for the runtime's openSession() answer: the session id and its pseudo-terminal descriptor. */
package id.elvinor.runtime;

import android.os.ParcelFileDescriptor;

public class RuntimeSession {
    public int id;
    public ParcelFileDescriptor pty;
}
