/*
 * Ends the handshake by handing the socket, status and message to the listener stored under the
 * second frame's id, whatever the status; with no listener, the reply only clears its pending
 * entry.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import network.WebSocket;

import org.json.JSONObject;

import packet.PacketFactory;

public class ShakeHandsTwoHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        ShakeHandListener listener = (ShakeHandListener) PacketFactory.getInstance(context).take(frame.getInt("id")).listener;
        if (listener != null) {
            listener.onTwoHands(socket, frame.getInt("status"), frame.optString("message"));
        }
    }
}
