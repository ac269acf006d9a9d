/*
 * Handles the reply to the first handshake frame. The listener stored under that frame's id is
 * taken out and passed on to the second handshake frame, so ShakeHandsTwoHandler can report to the
 * same listener. A failure is reported only when a listener exists.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import network.WebSocket;

import org.json.JSONObject;

import packet.PacketFactory;

import protocol.StatusCode;

/**
 * On success sends the second handshake with the token; on failure tells the listener.
 */
public class ShakeHandsOneHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        PacketFactory factory = PacketFactory.getInstance(context);
        // take removes the entry for this id; buildShakeHandsTwo stores the listener again under a
        // new id.
        ShakeHandListener listener = (ShakeHandListener) factory.take(frame.getInt("id")).listener;
        int status = frame.getInt("status");
        if (status == StatusCode.Success.getValue()) {
            socket.write(factory.buildShakeHandsTwo(frame.getString("token"), listener));
        } else if (listener != null) {
            // optString gives an empty string when the frame has no message.
            listener.onOneHands(status, frame.optString("message"));
        }
    }
}
