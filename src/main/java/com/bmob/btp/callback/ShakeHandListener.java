/*
 * Two handshake callbacks; the second is also handed the WebSocket.
 */
package com.bmob.btp.callback;

import network.WebSocket;

public interface ShakeHandListener {

    void onOneHands(int statusCode, String response);

    void onTwoHands(WebSocket socket, int statusCode, String response);
}
