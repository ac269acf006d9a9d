/*
 * Stores the ip and port announced in a frame in the extra_ip and extra_port preferences, the port
 * as a decimal string.
 */
package handler;

import android.content.Context;

import network.WebSocket;

import org.json.JSONObject;

import util.SharedPrefs;

/**
 * Keeps the address that the file server announces for later connections.
 */
public class AddressTrackerHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        SharedPrefs prefs = new SharedPrefs(context);
        // A missing ip throws before anything is written; a missing port throws after the ip is
        // stored.
        prefs.putValue("extra_ip", frame.getString("ip"));
        prefs.putValue("extra_port", String.valueOf(frame.getInt("port")));
    }
}
