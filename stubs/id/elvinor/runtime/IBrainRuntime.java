/* Stands in for the Brain Code runtime's AIDL interface: the terminal asks the bound runtime service whether it is ready, opens sessions on its pseudo-terminals, resizes and closes them. */
package id.elvinor.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBrainRuntime extends IInterface {
    RuntimeState info() throws RemoteException;

    RuntimeSession openSession(SessionConfig config) throws RemoteException;

    void resize(int id, int cols, int rows) throws RemoteException;

    void close(int id) throws RemoteException;

    abstract class Stub extends Binder implements IBrainRuntime {
        public static IBrainRuntime asInterface(IBinder binder) {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
