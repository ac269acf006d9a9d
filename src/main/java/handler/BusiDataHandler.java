/*
 * Copies three settings from a file server reply frame into the library's preferences, as strings,
 * for later code to read.
 */
package handler;

import android.content.Context;

import network.WebSocket;

import org.json.JSONObject;

import util.SharedPrefs;

/**
 * Keeps the user's file size limit, dns and scale models that the file server announces.
 */
public class BusiDataHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        SharedPrefs prefs = new SharedPrefs(context);
        // SharedPrefs holds only strings, so the long limit is stored as decimal text; a missing
        // key makes getLong throw JSONException, which ResponseReader catches and logs.
        prefs.putValue("userFileLimit", String.valueOf(frame.getLong("fileLimit")));
        prefs.putValue("userDns", frame.getString("dns"));
        // The array is kept as its JSON text, the form ScaleModelHelper.parse reads back.
        prefs.putValue("userScaleModels", frame.getJSONArray("scaleModels").toString());
    }
}
