/*
 * Opens and tears down the one Mikrotik API connection the app uses. The connection lives in a
 * static field that other classes read directly. connectToDevice does its blocking work on a new
 * thread: it closes any earlier connection, connects, logs in, then calls the listener on that
 * same worker thread with the outcome. disconnect closes and clears the shared connection and can
 * be called from any class.
 */
package lt.ralralix.mtik;

import android.app.Application;

import javax.net.SocketFactory;

import lt.ralralix.mtik.interfaces.ConnectionChangeListener;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.ApiConnectionException;
import me.legrange.mikrotik.MikrotikApiException;

public class AppClass extends Application {

    private final String TAG = getClass().getName();
    /**
     * Null means there is no open connection; disconnect resets it so the next connectToDevice
     * opens a new one.
     */
    public static ApiConnection mikrotikApi;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void connectToDevice(final String address, final int port, final String username, final String password,
                                final ConnectionChangeListener connectionChangeListener) {
        new Thread() {
            @Override
            public void run() {
                boolean connected = false;
                // Closing first means the null check below always opens a fresh connection instead
                // of reusing an old one.
                disconnect();

                if (mikrotikApi == null) {
                    try {
                        mikrotikApi = ApiConnection.connect(SocketFactory.getDefault(), address, port, 3000);
                    } catch (MikrotikApiException e) {
                        e.printStackTrace();
                    }
                }

                if (mikrotikApi != null && mikrotikApi.isConnected()) {
                    try {
                        mikrotikApi.login(username, password);
                        // Only reached if login returns without throwing, so a reachable device
                        // with a wrong password reports false.
                        connected = true;
                    } catch (MikrotikApiException e) {
                        e.printStackTrace();
                    }
                }

                if (connectionChangeListener != null) {
                    connectionChangeListener.onConnectionChanged(connected);
                }
            }
        }.start();
    }

    public static void disconnect() {
        if (mikrotikApi != null) {
            try {
                mikrotikApi.close();
            } catch (ApiConnectionException e) {
                e.printStackTrace();
            }
            mikrotikApi = null;
        }
    }
}
