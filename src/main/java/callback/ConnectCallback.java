/*
 * Callback for the end of an asynchronous socket connection attempt.
 */
package callback;

import network.AsyncSocket;

public interface ConnectCallback {

    /** Either e is null and the socket is connected, or the socket is null. */
    void onConnectCompleted(Exception e, AsyncSocket socket);
}
