/*
 * A single shared client that opens a TCP connection on a new thread, so a slow connect never
 * blocks the caller, and wraps the connection in a WebSocket.
 */
package network;

import callback.ConnectCallback;

import java.io.IOException;
import java.net.Socket;

public class SocketClient {

    private static final SocketClient instance = new SocketClient();

    public static SocketClient getInstance() {
        return instance;
    }

    /** Connects off the calling thread, then calls back from there. */
    public void connect(final String host, final int port, final ConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebSocket socket;
                try {
                    // The callback gets either an error or a socket, never both, and it runs on
                    // the new thread, not on the caller's.
                    socket = new WebSocket(new Socket(host, port));
                } catch (IOException e) {
                    callback.onConnectCompleted(e, null);
                    return;
                }
                callback.onConnectCompleted(null, socket);
            }
        }).start();
    }
}
