/*
 * Stand-in for the AIDL interface id.elvinor.runtime.IBrainRuntime of the runtime app, which no
 * registry here serves: what the terminal calls on the bound runtime (its readiness, opening a
 * session on a pseudo-terminal, resizing and closing it). Stub.asInterface hands back the service's
 * own object, as AIDL does when the binder lives in the calling process.
 */
package id.elvinor.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBrainRuntime extends IInterface {
  RuntimeInfo info() throws RemoteException;

  RuntimeSession openSession(SessionConfig config) throws RemoteException;

  void resize(int id, int cols, int rows) throws RemoteException;

  void close(int id) throws RemoteException;

  abstract class Stub extends Binder implements IBrainRuntime {
    private static final String DESCRIPTOR = "id.elvinor.runtime.IBrainRuntime";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IBrainRuntime asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      return (IBrainRuntime) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
