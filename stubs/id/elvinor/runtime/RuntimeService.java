/*
 * Stand-in for the runtime app's service behind the action id.elvinor.runtime.BIND: opens each
 * session as this machine's /bin/sh (the stand-in for the runtime's Linux shell) on a new
 * pseudo-terminal through the terminal's PtyNative, hands the caller the master descriptor (the
 * caller closes it), resizes and hangs up sessions by id, and reaps and forgets a session once its
 * shell has exited.
 */
package id.elvinor.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import com.elvinor.braindesktop.terminal.PtyNative;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RuntimeService extends Service {
  private static final String SHELL = "/bin/sh";

  /** Session id to {master descriptor, pid}. */
  private final Map<Integer, int[]> sessions = new ConcurrentHashMap<>();
  private final AtomicInteger nextId = new AtomicInteger(1);

  private final IBrainRuntime.Stub binder = new IBrainRuntime.Stub() {
    @Override
    public RuntimeInfo info() {
      return new RuntimeInfo(new File(SHELL).canExecute());
    }

    @Override
    public RuntimeSession openSession(SessionConfig config) throws RemoteException {
      String[] env = {
        "TERM=xterm-256color",
        "HOME=" + getFilesDir().getAbsolutePath(),
        "PATH=/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin",
        "LANG=C.UTF-8",
      };
      int[] child = PtyNative.createSubprocess(SHELL, getFilesDir().getAbsolutePath(),
          new String[] {"sh"}, env, Math.max(config.cols, 1), Math.max(config.rows, 1));
      if (child == null) {
        throw new RemoteException("cannot start " + SHELL);
      }
      int id = nextId.getAndIncrement();
      sessions.put(id, child);
      Thread waiter = new Thread(() -> {
        PtyNative.waitFor(child[1]);
        sessions.remove(id);
      }, "runtime-session-" + id);
      waiter.setDaemon(true);
      waiter.start();
      return new RuntimeSession(id, ParcelFileDescriptor.adoptFd(child[0]));
    }

    @Override
    public void resize(int id, int cols, int rows) {
      int[] child = sessions.get(id);
      if (child != null) {
        PtyNative.setWinSize(child[0], cols, rows);
      }
    }

    @Override
    public void close(int id) {
      int[] child = sessions.get(id);
      if (child != null) {
        PtyNative.hangup(child[1]);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
