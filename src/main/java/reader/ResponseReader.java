/*
 * The socket's data callback, run on the reader thread. Each frame is decoded as JSON text, its
 * cmd number picks a handler class from HandlerRegistry, and a new instance of that class handles
 * the frame with this reader's context and socket.
 */
package reader;

import static com.bmob.utils.Constants.ENCODING;

import android.content.Context;

import handler.HandlerRegistry;

import network.AsyncSocket;
import network.WebSocket;

import org.json.JSONObject;

import protocol.Command;

import util.LogUtil;

/**
 * Parses each frame from the file server and runs the handler registered for its command.
 */
public class ResponseReader implements AsyncSocket.DataCallback {

    private final Context context;
    private final WebSocket socket;

    public ResponseReader(Context context, WebSocket socket) {
        this.context = context;
        this.socket = socket;
    }

    @Override
    public void onData(byte[] frame) {
        try {
            JSONObject json = new JSONObject(new String(frame, ENCODING));
            // A missing or non-numeric cmd throws JSONException, and an unknown number gives a
            // null Command, which finds no handler.
            Class<? extends HandlerRegistry.Handler> handler = HandlerRegistry.get(Command.fromValue(json.getInt("cmd")));
            if (handler == null) {
                LogUtil.debug("no handler for " + json);
                return;
            }
            // newInstance needs an accessible no-argument constructor and makes one instance per
            // frame.
            handler.newInstance().handle(context, socket, json);
        } catch (Exception e) {
            LogUtil.debug("frame not handled: " + e);
        }
    }
}
