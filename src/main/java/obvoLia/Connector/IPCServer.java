/*
 * Listens on a named local socket and runs one IPCSession thread for each accepted connection.
 * start() binds the socket and launches a daemon accept loop. stop() tears everything down in a
 * set order: it closes the sessions, clears the static handler and object tables, interrupts and
 * wakes the loop, joins it, and finally closes the listening socket. Handlers registered here go
 * into the static table inside IPCSession, so every session sees the same set.
 */
package obvoLia.Connector;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IPCServer {

    private static final String TAG = "IPCServer";

    /**
     * Holds every accepted session and is guarded by its own monitor, because the accept thread
     * adds to it while stop() iterates it. Entries are removed only in stop(), so sessions that
     * ended by themselves stay listed until then.
     */
    final private List<IPCSession> sessions = new ArrayList();
    private LocalServerSocket serverSocket;
    private Thread daemon;

    /**
     * Must be called before clients send this opcode, and again after stop(), because stop()
     * clears the shared table through IPCSession.resetHandlers.
     */
    public void registerHandler(int opcode, IPCHandler handler) {
        IPCSession.registerHandler(opcode, handler);
    }

    /**
     * accept() blocks, so an interrupt alone would not end the loop. stop() opens a throwaway
     * connection after interrupting, and the flag check after accept() sees the interrupt and
     * closes that connection instead of starting a session for it.
     */
    private final Thread getDaemonThread() {
        return new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "IPCServer thread running");
                while (!isInterrupted()) {
                    try {
                        LocalSocket ls = serverSocket.accept();
                        if (isInterrupted()) {
                            Log.d(TAG, "IPCServer thread interrupt requested");
                            ls.close();
                            break;
                        }
                        else {
                            Log.d(TAG, "New Unix Domain Socket based session");
                            IPCSession session = new IPCSession(ls);
                            synchronized (sessions) {
                                sessions.add(session);
                            }
                            session.start();
                        }
                    } catch (IOException ex) {
                        // Any accept failure, including the listening socket being closed, ends
                        // the loop.
                        Log.d(TAG, "IOException on IPCServer");
                        break;
                    }
                    try {
                        // The pause between accepts is also a point where an interrupt raises
                        // InterruptedException and ends the loop.
                        sleep(100);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                Log.i(TAG, "IPCServer thread terminated");
            }
        };
    }

    public void start(Context context) throws IOException {
        Log.i(TAG, "Starting IPCServer");
        // A LocalServerSocket built from a plain name binds in the Linux abstract namespace;
        // getPort() reports this same name.
        serverSocket = new LocalServerSocket("gingaSock");
        daemon = getDaemonThread();
        daemon.setName("IPCServer");
        daemon.setDaemon(true);
        daemon.start();
    }

    public void stop() {
        Log.d(TAG, "Stopping IPCServer");
        try {
            // Sessions are closed first, while the handler and object tables they use still exist.
            synchronized (sessions) {
                for (IPCSession session : sessions)
                    session.close();
                sessions.clear();
            }
            IPCSession.resetHandlers();
            IPCSession.removeAllObjects();
            daemon.interrupt();
            // Wake the daemon thread blocked in accept() so it can see the interrupt
            try {
                LocalSocket ls = new LocalSocket();
                ls.connect(serverSocket.getLocalSocketAddress());
                ls.close();
            } catch (Exception ex) {
            }
            // Waits for the accept loop to exit, so the socket is not closed while the loop can
            // still use it.
            daemon.join();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping IPCServer", e);
        } finally {
            // Runs even if an earlier step threw, so the listening socket is always released and
            // the fields reset for a later start().
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing IPCServer socket", e);
            }
            serverSocket = null;
            daemon = null;
        }
        Log.i(TAG, "IPCServer stopped");
    }

    public String getPort() {
        // Returns an empty string before start() and after stop(), when serverSocket is null.
        return (serverSocket == null ? "" : serverSocket.getLocalSocketAddress().getName());
    }
}
