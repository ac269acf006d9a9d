/*
 * Maps each Command to the Handler class that acts on its reply frames. ResponseReader looks up
 * the class for every frame and builds a fresh instance, so a handler keeps no state from one
 * frame to the next.
 */
package handler;

import android.content.Context;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import network.WebSocket;

import org.json.JSONObject;

import protocol.Command;

/**
 * The handler class of each command's reply frames.
 */
public class HandlerRegistry {

    /** Acts on one reply frame that came in on the socket. */
    public interface Handler {
        void handle(Context context, WebSocket socket, JSONObject frame) throws Exception;
    }

    /**
     * Lookups run on the socket's reader thread, so every access goes through the synchronized
     * wrapper; registering a command again replaces its earlier class.
     */
    private static final Map<Command, Class<? extends Handler>> handlers =
            Collections.synchronizedMap(new EnumMap<Command, Class<? extends Handler>>(Command.class));

    public static void register(Command command, Class<? extends Handler> handler) {
        handlers.put(command, handler);
    }

    /**
     * Null when nothing is registered; a null command also gives null, and that is what
     * Command.fromValue returns for an unknown number.
     */
    public static Class<? extends Handler> get(Command command) {
        return handlers.get(command);
    }
}
